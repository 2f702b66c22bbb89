/*
 * Holds the path segments that subclasses append to their base URIs to form endpoint URLs,
 * together with four operation codes numbered 0 to 3.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

public class TransactionBase {
    static final String URI_UPLOAD = "/upload/";
    static final String URI_DOWNLOAD = "/download/";
    static final String URI_QUERY = "/query/";
    static final String URI_INSERT = "/insert/";
    static final String URI_UPDATE = "/update/";
    static final String URI_DELETE = "/delete/";

    static final int QUERY = 0;
    static final int UPDATE = 1;
    static final int INSERT = 2;
    static final int DELETE = 3;
}
