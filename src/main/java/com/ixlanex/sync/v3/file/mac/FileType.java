package com.ixlanex.sync.v3.file.mac;

/**
 * Kinds of open file that MacNativeFiles maps from lsof type codes.
 */
public enum FileType
    {
    directory, regularFile, characterSpecialFile, firstInFirstOut
    }
