/*
 * Checked exception with a message only; no cause is chained to it.
 */
package com.belnovia.client;

/**
 * A failure of the token or of its exchange with a token server; the message is shown to the user.
 */
public class WikidException extends Exception
{
	public WikidException(String message)
	{
		super(message);
	}
}
