/*
 * Checked exception for connection failures; it carries a message but no cause.
 */
package com.ixlanex.sync.exception;

public class ConnectionException extends Exception
{
	private static final long serialVersionUID = -4598829369188737128L;

	public ConnectionException(String msg)
	{
	    super(msg);
	}
}
