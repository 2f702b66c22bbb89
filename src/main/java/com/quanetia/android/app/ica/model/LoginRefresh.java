/*
 * Declares no fields, methods or constructors, so its instances carry only their type.
 */
package com.quanetia.android.app.ica.model;

public class LoginRefresh {
}
