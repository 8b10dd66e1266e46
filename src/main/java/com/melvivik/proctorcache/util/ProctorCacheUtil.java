package com.melvivik.proctorcache.util;

/**
 * Common ProctorCache helpers.
 */
public class ProctorCacheUtil
{
	/** The proctor password used while none is set in the settings. */
	private static final String DEFAULT_PROCTOR_PASSWD = "proctor";

	public static String getDefaultProctorPasswd()
	{
		return (DEFAULT_PROCTOR_PASSWD);
	}
}
