package com.ixlanex.sync.v3.file;

/**
 * Unchecked, so it can pass through listener and walker code without being declared.
 */
public class FileInUseException extends RuntimeException
{
    /**
     * Constructs a <code>FileInUseException</code> with the
     * specified detail message.  A detail message is a String that describes
     * this particular exception.
     *
     * @param message the String that contains a detailed message
     */
    public FileInUseException(String message)
    {
        super(message);
    }
}
