/*
 * Lets an exception supply the key of its localized user-facing message.
 */
package com.ixlanex.sync.exception;

public interface I18nException {

	public String getLocalizedMessageKey();
	
}
