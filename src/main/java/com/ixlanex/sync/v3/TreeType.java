/*
 * The two kinds of tree: repos and file.
 */
package com.ixlanex.sync.v3;

public enum TreeType
{
    repos,
    file;
}
