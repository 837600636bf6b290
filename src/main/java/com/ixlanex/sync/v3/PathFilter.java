package com.ixlanex.sync.v3;

/**
 * Path filter.
 */
public interface PathFilter {

	/**
	 * Returns true if the given path should be ignored.
	 * 
	 * @param path path
	 * @return true if ignored;
	 * 	false otherwise
	 */
	boolean shouldIgnore(String path);
}
