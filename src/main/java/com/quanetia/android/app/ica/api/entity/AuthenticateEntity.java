package com.quanetia.android.app.ica.api.entity;

/**
 * Data of the CA server's authenticate reply; the app reads only the reply's code and message.
 */
public class AuthenticateEntity {
}
