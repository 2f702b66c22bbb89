/*
 * Declares a class with no fields or methods, so instances carry nothing.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

public class Empty {
}
