package com.ixlanex.sync.exception;

/**
 * Checked exception carrying a message and, optionally, its cause.
 */
public class SyncException extends Exception
{
	private static final long serialVersionUID = -6106434410169216295L;

	public SyncException(String msg)
	{
		super(msg);
	}

	public SyncException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
