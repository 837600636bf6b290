/*
 * A HashSet of path strings that can be created already holding one starting path.
 */
package com.ixlanex.sync.v3;

import java.util.HashSet;

public class PathSet extends HashSet<String> {

	public PathSet() {

	}

	public PathSet(String path) {
		add(path);
	}
}
