package com.melvivik.proctorcache;

import java.io.IOException;
import java.util.HashMap;

/**
 * This interface defines the basic implementation for cache content entries.
 */
public interface ContentEntry
{
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_AGE = "Age";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";
	public static final String HEADER_CONNECTION = "Connection";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_CONTENT_LOCATION = "Content-Location";
	public static final String HEADER_CONTENT_RANGE = "Content-Range";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_MD5 = "Content-MD5";
	public static final String HEADER_CONTENT_AMZ_MD5 = "x-amz-meta-content-md5";		
	public static final String HEADER_DATE = "Date";
	public static final String HEADER_EXPIRES = "Expires";
	public static final String HEADER_ETAG = "ETag";
	public static final String HEADER_HOST = "Host";
	public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
	public static final String HEADER_KEEP_ALIVE = "Keep-Alive";
	public static final String HEADER_LAST_MODIFIED = "Last-Modified";
	public static final String HEADER_PRAGMA = "Pragma";
	public static final String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";
	public static final String HEADER_PROXY_CONNECTION = "Proxy-Connection";
	public static final String HEADER_TE = "TE";
	public static final String HEADER_TRAILERS = "Trailers";
	public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String HEADER_UPGRADE = "Upgrade";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_VIA = "Via";
	
	public static final String STATUS_LOADER_WAITING = "Waiting...";
	public static final String STATUS_LOADER_LOADING = "Loading...";
	public static final String STATUS_LOADER_UNKNOWN = "Unknown";

	public static final int SERVER_CONNECTION_TIMEOUT = 30000;
	public static final int SERVER_READ_TIMEOUT = 30000;
	
	/** Get size of content */
	public int getContentLength();
	public int getHitCount();
	/** Get last modified time */
	public long getLastModified();
	/** Get the status. */
	public Status getStatus();
	/** Get the current status reason */
	public String getStatusReason();

	public  HashMap<String, String> getMd5_err_params();
	/** Get the URL for this entry */
	public String getURL();
	/** Is this URL forced to expire? */
	public boolean isForceExpire();
	/** Load the content from the server. */
	public void load() throws IOException;
	/** Set/reset the forced to expire flag */
	public void setForceExpire(boolean forceExpire); 
	/** Set/override the status */
	public void setStatus(Status status);
	/** Set/override the status and status reason */
	public void setStatus(Status status, String reason) ;	
	public void setStatus(Status status, String reason, HashMap<String, String> errorParams);
	/** Increments hit count and updates last touch date. */
	public void touch(ClientSessionEntry clientSession);
	/** Release any cached content */
	public void unload();
}
