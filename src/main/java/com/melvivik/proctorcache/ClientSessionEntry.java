package com.melvivik.proctorcache;

/**
 * This is the basic interface of an entry for a proctor clients session.
 * The Cache keeps an entry for each client that contacts Proctor Cache.
 */
public interface ClientSessionEntry
{
	/** Browser version */
	public static final String SESSION_PROPERTY_BROWSER_VERSION = "browser.version";
	
	/** Flash version */
	public static final String SESSION_PROPERTY_FLASH_VERSION = "flash.version";
	
	/** Form identifier */
	public static final String SESSION_PROPERTY_CONTENT_DEF_ID = "formId";
	
	/** Client Java version */
	public static final String SESSION_PROPERTY_JAVA_VERSION = "java.version";
	
	/** Client CPU Architecture */
	public static final String SESSION_PROPERTY_OS_ARCH = "os.arch";
	
	/** Client OS */
	public static final String SESSION_PROPERTY_OS_NAME = "os.name";

	/** Short idle time (seconds) */
	public static long SECONDS_IDLE_SHORT = 300L;	// 5 min
	
	/** Long idle time (seconds) */
	public static long SECONDS_IDLE_LONG = 1800L;	// 30 min
	
	/** Maximum idle time (seconds) */
	public static long SECONDS_IDLE_MAX = 43200L;	// 12 hrs
		
	/** Get session age */
	public long getAge();
	/** Get client address */
	public String getClientAddr();
	/** Get client descriptive name */
	public String getClientName();
	/** Get client property by name (e.g., FLASH_VERSION) */
	public String getClientProperty(String propertyName);
	/** Get the time since the last touch has occurred */
	public long getFreshnessLifetime();
	/** Get the time the last touch was called */
	public long getLastTouchTime();
	/** Get the time the session was first created */
	public long getSessionStartTime();
	/** Get status of this entry */
	public Status getStatus();
	/** Get status reason of this entry */
	public String getStatusReason();
	/** Set client descriptive name */
	public void setClientName(String name);
	/** Set client property by name (e.g., FLASH-VERSION) */
	public void setClientProperty(String propName, String propValue);
	/** Set status of this entry */
	public void setStatus(Status status);
	/** Set status and status reason of this entry */
	public void setStatus(Status status, String reason);
	/** Make the entry fresh */
	public void touch(String remoteAddr, ContentDefEntry contentDef);
}
