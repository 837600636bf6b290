package com.ixlanex.sync.v3;

/**
 * Checked exception of the v3 engine; kept apart from IOException so callers can catch both.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException() {
        super();
    }

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
