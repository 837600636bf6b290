/*
 * Access modes a FileInfo can carry: read, write, or both.
 */
package com.ixlanex.sync.v3.file.mac;

public enum FileAccessMode
    {
    read, write, readWrite
    }
