/*
 * Models failures to reach the sync service as a checked exception that also carries a key for a
 * localized error page. The static factory picks the type from the HTTP status code: 401
 * (unauthorized) gives the nested unauthorized subclass with its own page key, and any other code
 * gives the base type. Callers can therefore catch the unauthorized case on its own.
 */
package com.ixlanex.sync.exception;

import org.apache.http.HttpStatus;

public class APIRequestException extends Exception implements I18nException {

    private static final long serialVersionUID = 1L;

    public APIRequestException(final String message) {
        super(message);
    }

    public APIRequestException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getLocalizedMessageKey() {
    	return "error.cannotConnectSyncService.html";
    }

    public static class APIRequestUnauthorizedException extends APIRequestException {
        private static final long serialVersionUID = 1L;        
        
        public APIRequestUnauthorizedException(final String message) {
            super(message);
        }
        public APIRequestUnauthorizedException(final String message, final Throwable cause) {
            super(message, cause);
        }
        
    	@Override
    	public String getLocalizedMessageKey() {
    		return "error.cannotConnectSyncServiceUnauthorized.html";
    	}
    }
    
    /**
     * Passes a null cause to the three-argument factory, so the choice of type by status code is
     * made in one place.
     */
    public static APIRequestException createInstance(int httpStatusCode, final String message) {
        return APIRequestException.createInstance(httpStatusCode, message, null);
    }

    public static APIRequestException createInstance(int httpStatusCode, final String message, final Throwable cause) {
    	
    	// For example, 401 yields APIRequestUnauthorizedException, while 500 or 404 falls through
    	// to a plain APIRequestException.
    	if (httpStatusCode == HttpStatus.SC_UNAUTHORIZED) {
    		return new APIRequestUnauthorizedException(message, cause);
    	}
    	
    	return new APIRequestException(message, cause);
    }
}
