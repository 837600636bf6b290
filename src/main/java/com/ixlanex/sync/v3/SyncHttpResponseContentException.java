/*
 * SyncException subtype whose three constructors pass a message, a cause, or both straight to the
 * superclass unchanged.
 */
package com.ixlanex.sync.v3;

public class SyncHttpResponseContentException extends SyncException {

    public SyncHttpResponseContentException(String message) {
        super(message);
    }

    public SyncHttpResponseContentException(Throwable cause) {
        super(cause);
    }

    public SyncHttpResponseContentException(String message, Throwable cause) {
        super(message, cause);
    }

}
