/*
 * Tree that also exposes its root as a string.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.Tree;

public interface FileTree extends Tree
{
    String getRoot();
}
