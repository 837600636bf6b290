/*
 * Decides whether a path is ignored by testing it first against whole-path regular expressions,
 * then each slash-separated segment against name patterns. The path list starts with the defaults,
 * and the name list is filled by the constructor.
 */
package com.ixlanex.sync.v3;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path filter implementation.
 */
public class PathFilterImpl implements PathFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PathFilterImpl.class);

	private static final String ANY = ".*";

	private static final String PERIOD = "\\.";

	private static final String SEPARATOR = "/";

	private static final String DIGITS = "\\d+";

	private static final String EXTENSION = "[^./]+";

	/**
	 * Each pattern is matched with String.matches, which needs the whole path to match, so
	 * /a/notes.tmp is caught by the third pattern but /a/notes.tmp.bak is not.
	 */
	private static final List<String> DEFAULT_PATHS = Arrays.asList(
			// ignore macosx cache file
			".*/\\.DS_Store",
			// ignore windows office shadow files
			".*/\\~\\$.*",
			// ignore tmp files
			".*\\.tmp",
			".*\\.temp",
			".*\\.TMP",
			".*\\.TEMP",
			".*\\.swp",
			".*\\.CONFLICT",
			".*\\.CONFLICT\\.[^./]+",
			".*\\.CONFLICT/.*",
			".*\\.CONFLICT_\\d+",
			".*\\.CONFLICT_\\d+\\.[^./]+",
			".*\\.CONFLICT_\\d+/.*");

	private final List<String> paths = new LinkedList<>(DEFAULT_PATHS);

	private final List<String> names = new LinkedList<>();

	public PathFilterImpl() {
	}

	/**
	 * Copies names in order, dropping repeats found by equals.
	 */
	public PathFilterImpl(List<String> names) {
		for (String e: names) {
			if (!this.names.contains(e)) {
				this.names.add(e);
			}
		}
	}

	@Override
	public boolean shouldIgnore(String path) {
		// against paths
		for (String pattern: paths) {
			if (path.matches(pattern)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("rejecting " + path + " because of " + pattern);
				}
				return true;
			}
		}
		// against names
		for (String name: path.split(SEPARATOR)) {
			for (String pattern: names) {
				if (name.matches(pattern)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("rejecting " + path + " at " + name + " because of " + pattern);
					}
					return true;
				}
			}
		}
		return false;
	}

	public String toString() {
		return "PathFilterImpl[" + paths + "]";
	}

}
