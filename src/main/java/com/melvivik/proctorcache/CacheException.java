package com.melvivik.proctorcache;

/**
 * Thrown when the cache cannot be started.
 */
public class CacheException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CacheException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
