/*
 * Carries the failing HTTP status code, both in the message text and through getCode.
 */
package com.ixlanex.sync.v3;

public class SyncHttpResponseCodeException extends SyncException {

    private final int code;

    public SyncHttpResponseCodeException(int code) {
        super("Bad HTTP response code: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
