package com.ixlanex.sync.exception;

/**
 * 
 * There is a set of exceptions that the system is expected to get and be able
 * to deal with.
 * 
 * These exceptions aren't related to any particular domain, but rather to the
 * physical system.
 * 
 */
public abstract class SystemExceptions extends RuntimeException implements I18nException {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument and cause-only forms pass an empty message. getMessage then returns ""
     * rather than null or the cause's text that Throwable(Throwable) would give.
     */
    public SystemExceptions() {
        this("", null);
    }

    public SystemExceptions(final String message) {
        this(message, null);
    }

    public SystemExceptions(final Throwable cause) {
        this("", cause);
    }


    /**
     * All constructors funnel here. This abstract class implements I18nException without defining
     * getLocalizedMessageKey, so every subclass must supply it.
     */
    public SystemExceptions(final String message, final Throwable cause) {
        super(message, cause);
    }


    // Exceptions types follow here
    
    /**
     * Thrown when the sync tool is executed on an operating system that is not supported
     */
    public static class UnsupportedExecutionEnvironment extends SystemExceptions {
        
        private static final long serialVersionUID = 1L;

        public UnsupportedExecutionEnvironment(final String message, final Throwable cause) {
            super(message, cause);
        }

        public UnsupportedExecutionEnvironment(final String message) {
            super(message);
        }
        
        @Override
        public String getLocalizedMessageKey() {
        	return "error.unsupportedExecutionEnvironmentException.html";
        }
        
    }

    /**
     * Thrown by ClientFolders when the lost+found folder or its timestamped backup cannot be
     * created.
     */
    public static class CouldNotCreateSystemFolder extends SystemExceptions {
        
        private static final long serialVersionUID = 1L;

        public CouldNotCreateSystemFolder(final String message, final Throwable cause) {
            super(message, cause);
        }

        public CouldNotCreateSystemFolder(final String message) {
            super(message);
        }
        
        @Override
        public String getLocalizedMessageKey() {
        	return "error.couldNotCreateSystemFolderException.html";
        }
    }    
}
