package com.ixlanex.sync.exception;

/**
 * This exception will stop the Sync
 */
public class StopSyncException extends RuntimeException {
    
    private static final long serialVersionUID = 2187830128154806788L;

    /**
     * Unchecked, so it can leave sync code from any depth without throws clauses.
     */
    public StopSyncException(final String msg) {
		super(msg);
	}

}
