package com.ixlanex.sync.exception;

/**
 * Checked exception carrying only a message; no cause is chained.
 */
public class SyncException extends Exception
{
	private static final long serialVersionUID = -6106434410169216295L;

	public SyncException(String msg)
	{
		super(msg);
	}
}
