/*
 * Carries one identification outcome, which buildRecord copies into a Record.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

public class IdentifyResultEvent {
    public int status;
    public String identityNumber;
    public byte[] personPhoto;
    public byte[] eventPicture;
}
