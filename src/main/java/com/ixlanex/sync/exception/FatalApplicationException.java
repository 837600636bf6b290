package com.ixlanex.sync.exception;

/**
 * Indicates a fatal application exception caused by certain environment characteristics.
 */
public class FatalApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, and unlike the I18nException types it carries no message key, so its raw message
     * is all it reports.
     */
    public FatalApplicationException(final String message) {
        super(message);
    }

    public FatalApplicationException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    /**
     * These exceptions occur when either the cache for an account
     * has not been correctly initialed or when this cache has failed
     * somehow.
     */
    public static class CacheFailure extends FatalApplicationException {
        /**
         * Subtype of FatalApplicationException, so a catch of the parent also handles cache
         * failures and SSL context failures.
         */
        private static final long serialVersionUID = 1L;

        public CacheFailure(final String message) {
            super(message);
        }

        public CacheFailure(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * These exceptions occur when the SSLContext can't be properly created.
     */
    public static class SSLContextException extends FatalApplicationException {
        private static final long serialVersionUID = 1L;

        public SSLContextException(final String message) {
            super(message);
        }

        public SSLContextException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
    
}
