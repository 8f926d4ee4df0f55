/*
 * Stand-in for the in-app billing helper, which no registry serves; the store's billing service
 * can't be had here. Only the members that the Activity calls are written.
 */
package com.example.android.trivialdrivesample.util;

/** The outcome of a billing call. */
public class IabResult
{
	private final boolean failure;

	public IabResult(boolean failure)
	{
		this.failure = failure;
	}

	public boolean isFailure()
	{
		return failure;
	}
}
