/*
 * Holds one cache request record as a mutable bean: a caller fills fields through the setters, in
 * any order, and reads them back through the matching getters. No setter checks or converts its
 * argument, so null strings and any int or long values are stored exactly as given. Three
 * test-related fields are carried alongside the log fields and included in toString.
 */
package com.melvivik.proctorcache;

import java.net.URL;

/**
 * This class stores information about a HTTP request to the cache.  
 * Event structure is based on Squid 2.7 cache log structure.
 */
public class AccessEvent
{
	/**
	 * Until its setter runs, each field keeps the Java default: null for references and zero for
	 * numbers. No constructor fills anything, so a partly filled event is allowed.
	 */
	private String cacheHierarchy;		
	private String cacheStatus;
	/**
	 * Held as an int, so a length above 2147483647 cannot be represented here.
	 */
	private int contentLength;
	/**
	 * Kept as a raw long with no unit or conversion applied; getDate returns it unchanged.
	 */
	private long date;
	private String referer;
	private String remoteAddr;
	private String requestMethod;
	/**
	 * setRequestURL stores the caller's URL reference itself, not a copy.
	 */
	private URL requestURL;
	private int responseCode;
	private String tnStatus;
	private String userAgent;
	
	/**
	 * These three are set separately from the log fields; this class only stores and prints them.
	 */
	private String testName;
	private String formName;
	private String testFormId;

	
	public String getCacheHierarchy()
	{
		return cacheHierarchy;
	}

	public String getCacheStatus()
	{
		return cacheStatus;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public long getDate()
	{
		return date;
	}

	public String getReferer()
	{
		return referer;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public String getRequestMethod()
	{
		return requestMethod;
	}

	public URL getRequestURL()
	{
		return requestURL;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getTNStatus()
	{
		return tnStatus;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setCacheHierarchy(String cacheHierarchy)
	{
		this.cacheHierarchy = cacheHierarchy;
	}

	public void setCacheStatus(String cacheStatus)
	{
		this.cacheStatus = cacheStatus;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public void setReferer(String referer)
	{
		this.referer = referer;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}

	public void setRequestMethod(String requestMethod)
	{
		this.requestMethod = requestMethod;
	}

	public void setRequestURL(URL requestURL)
	{
		this.requestURL = requestURL;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setTNStatus(String tnStatus)
	{
		this.tnStatus = tnStatus;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getTestName()
	{
		return testName;
	}

	public void setTestName(String testName)
	{
		this.testName = testName;
	}

	public String getFormName()
	{
		return formName;
	}

	public void setFormName(String formName)
	{
		this.formName = formName;
	}

	public String getTestFormId()
	{
		return testFormId;
	}

	public void setTestFormId(String testFormId)
	{
		this.testFormId = testFormId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// String concatenation prints unset fields as null and renders requestURL via
		// URL.toString.
		return "AccessEvent [cacheHierarchy=" + cacheHierarchy + ", cacheStatus=" + cacheStatus + ", contentLength=" + contentLength + ", date=" + date + ", referer=" + referer + ", remoteAddr=" + remoteAddr + ", requestMethod=" + requestMethod + ", requestURL=" + requestURL + ", responseCode=" + responseCode + ", tnStatus=" + tnStatus + ", userAgent=" + userAgent + ", testName=" + testName + ", formName=" + formName + ", testFormId=" + testFormId + "]";
	}
}
