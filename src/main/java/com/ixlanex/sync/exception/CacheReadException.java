/*
 * Unchecked exception for failures reading cache data; its message key points to the localized
 * page for cache-read errors.
 */
package com.ixlanex.sync.exception;

public class CacheReadException extends RuntimeException implements I18nException {

    private static final long serialVersionUID = -6772476298906386093L;

    public CacheReadException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    @Override
    public String getLocalizedMessageKey() {
    	return "error.cannotReadCacheData.html";
    }
}
