/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

/** Thrown when the store can't answer a query. */
public class IabException extends Exception
{
	public IabException(String message)
	{
		super(message);
	}
}
