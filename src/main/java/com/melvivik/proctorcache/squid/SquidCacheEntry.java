package com.melvivik.proctorcache.squid;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.Status;
import com.melvivik.proctorcache.basic.BasicContentEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

/**
 * A content entry loaded through the Squid proxy and validated against its MD5 header.
 *
 */
public class SquidCacheEntry extends BasicContentEntry {

	private static Logger log = Logger.getLogger(SquidCacheEntry.class.getName());

	private String url = null;
	private String contentDefId = null;

	/** Max number of connection retries. */
	private static final int MAX_CONN_RETRIES = 3;

	public SquidCacheEntry(String url, String contentDefId) {
		this.url = url;
		this.contentDefId = contentDefId;
	}

	/**
	 * Convert an array of bytes to a String version
	 * for debug printing
	 *
	 * @param bytes bytes
	 * @return String
	 */
	private String byteArrayToString(byte[] bytes) {
		if (bytes == null) return "null";
		// The result is the length followed by the signed byte values, e.g. {1,-2} gives
		// "2:{1,-2}".
		String byteString = bytes.length + ":{";
		for (int i=0; i<bytes.length; ++i) {
			byteString += bytes[i];
			if (i<bytes.length-1) byteString += ",";
		}
		byteString += "}";
		return byteString;
	}

	/**
	 * @return the URL
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Test status code to check if we got a successful response.
	 * Success codes:
	 *  200 OK
	 *  Redirect codes:
	 *  301 Moved Permanently
	 *  302 Found (redirect)
	 *  304 Not Modified
	 *
	 *
	 * @param   responseCode - HTTP response code
	 * @return true if the response code is a 'success' code
	 */
	protected boolean isSuccessCode(int responseCode) {
		// Accepts the whole 200 to 399 range, so every 2xx and 3xx code counts as success.
		return (responseCode >= 200) && (responseCode <= 399); // success
	}

	@Override
	public void load() throws IOException {
		log.log(Level.FINE, "Loading content entry " + url);

		// Stays at WARNING_MED until validate sets OK or CRITICAL. An exception leaves it at
		// CRITICAL.
		setStatus(Status.WARNING_MED, STATUS_LOADER_LOADING);

		HttpURLConnection conn = null;
		Proxy proxy = Cache.getInstance().getProxy();

		boolean useKeepAlive = true; // optimistic
		try {

			// The bound is inclusive, so there are up to four attempts: the first plus
			// MAX_CONN_RETRIES retries. Only a BindException is retried.
			for (int i=0; i<=MAX_CONN_RETRIES; ++i) {

				try {

					// get a connection. Default to direct connection, if proxy not set
					if (proxy == null || proxy.type() == Proxy.Type.DIRECT) {
						log.log(Level.WARNING, "Loading content directly instead of through proxy.");
						conn = (HttpURLConnection) new URL(url).openConnection(); // directly
						
					} else {
						conn = (HttpURLConnection) new URL(url).openConnection(proxy);
					}
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.setInstanceFollowRedirects(true);
					conn.setUseCaches(true);

					conn.setConnectTimeout(SERVER_CONNECTION_TIMEOUT);
					conn.setReadTimeout(SERVER_READ_TIMEOUT);

					// header
					conn.setRequestProperty(HEADER_ACCEPT_ENCODING, "tnav");
					
					// keep-alive unless a previous attempt hit a BindException
					if (useKeepAlive) {
						conn.setRequestProperty(HEADER_CONNECTION, "keep-alive");
						
					} else {
						conn.setRequestProperty(HEADER_CONNECTION, "close");
					}
					conn.setRequestMethod("GET");

					// expiration support
					if (this.isForceExpire()) {
						conn.setRequestProperty(HEADER_CACHE_CONTROL, "max-age=0");
					}

					conn.connect();

					break; // we're done with the retries
					
				} catch (BindException be) {
					// got a conn failure, retry
					if (i >= MAX_CONN_RETRIES) {
						log.log(Level.WARNING, "Can't connect after " + i + " retries, ", be);
						throw be; // can't retry anymore
					}
					log.log(Level.FINE, "Bind exception, try again");

					// try a new connection, but not keep-alive
					if (conn != null) {
						conn.disconnect();
					}
					log.log(Level.WARNING, "useKeepAlive = false due to BindException");
					// Every later attempt sends "Connection: close" instead of keep-alive.
					useKeepAlive = false; // try creating new non-keep-alive connections
					
				} catch (IOException ioe) {
					// non-bind IOException
					log.log(Level.FINE, "Connection failed, giving up");
					// Any other IOException ends the load at once with no retry. The outer catch
					// then marks the entry CRITICAL.
					throw ioe;
				}
			}

			// The loop either breaks after connect() or throws, so conn is set here.
			validate(conn);

		} catch (IOException ioe) {
			
			if (conn != null) {
				// since an exception occurred, disconnect the connection
				//   so we don't leave dangling connections
				log.log(Level.WARNING, "conn.disconnect() due to exception");
				conn.disconnect();
				// Clearing conn makes the finally block skip the header check on a connection that
				// is already closed.
				conn = null;
			}
			
			log.log(Level.WARNING, "Failed to load response.", ioe);
			setStatus(Status.CRITICAL, "Failed to load content");
			
		} finally {
			// A status still above OK here (loading or failed) or a server "close" header means
			// the connection is dropped; only an OK, keep-alive response leaves it open for reuse.
			if (conn != null) {

				String connHeader = conn.getHeaderField(HEADER_CONNECTION);

				// HANDLE CLOSING CONNECTIONS FOR CONTENT NOT OK IN ONE PLACE, HERE

				// either the conn header or the status is not OK
				if ((connHeader != null && connHeader.equalsIgnoreCase("close")) ||
						getStatus().getLevel() > Status.OK.getLevel()) { // loading or failed
					log.log(Level.WARNING, "conn.disconnect() due to failed request");	
					conn.disconnect();
				}
				
			}
		}
	}

	
	@Override
	public void unload() {
		log.log(Level.FINE, "Unloading content entry " + url);

		setStatus(Status.WARNING_LOW, "Not Loaded");

		// Requires the Cache singleton to be a SquidCache, or the cast throws ClassCastException.
		SquidCacheUtil.purgeUrl(url, ((SquidCache)Cache.getInstance()).getSquidHomeDir(), Cache.getInstance().getProxyPort());
		
	}

	/*
	 * Reads the response body and checks it against the base64 MD5 from the headers, then sets the status.
	 */
	private void validate(HttpURLConnection conn) throws IOException {
		log.log(Level.FINE, "Validating content entry " + url);

		BufferedInputStream bis = null;

		try {

			try {
				bis = new BufferedInputStream(conn.getInputStream());

			} catch (Exception e) {
				log.log(Level.WARNING, "Error getting input stream on request to url '" + url + "'.", e);

				// The error stream is read instead, so the body can still be drained for
				// keep-alive. If there is none, bis stays null and nothing is read.
				InputStream err = conn.getErrorStream();
				if (err != null) {
					bis = new BufferedInputStream(err);
				}
			}

			// get the expected size, lastModified, and MD5 from the headers
			contentLength = conn.getHeaderFieldInt(HEADER_CONTENT_LENGTH, 0);
			lastModified = conn.getHeaderFieldDate(HEADER_LAST_MODIFIED, lastModified);
			String headerMD5 = getMD5header(conn);

			log.log(Level.FINE, "validate contentLength=" + contentLength + ", lastModified=" + lastModified + 
					", headerMD5=" + headerMD5);
			MessageDigest digester = null;
			byte[] headerChecksum = null;
			byte[] bodyChecksum = null;

			if (headerMD5 != null && headerMD5.trim().length()>0) {
				try {
					digester = MessageDigest.getInstance("MD5"); // new MD5 per content instance
					headerChecksum = Base64.decodeBase64(headerMD5.trim());
					log.log(Level.FINE, "validate digester=" + digester + ", headerChecksum=" + headerChecksum);

				} catch (GeneralSecurityException gse) {
					log.log(Level.WARNING, "Failed instantiate MessageDigest.", gse);
				}
			}

			boolean successful = conn.getResponseCode() >= 200 && conn.getResponseCode() <= 399;
			log.log(Level.FINE, "validate responseCode=" + conn.getResponseCode() + ", successful=" + successful);

			if (bis != null) {

				if (successful && (digester != null)) {
					// digest the whole body
					byte[] b = new byte[BUFFER_SIZE];
					int bytesRead = 0;

					while ((bytesRead = bis.read(b)) > -1) {
						digester.update(b, 0, bytesRead);
					}
					bodyChecksum = digester.digest();
					log.log(Level.FINE, "validate bodyMD5=" + Base64.encodeBase64String(bodyChecksum) + ", bodyChecksum=" + bodyChecksum);

				} else {
					// must read all for http keep-alive to work
					byte[] b = new byte[BUFFER_SIZE];
					while (bis.read(b) >-1) { }
				}
			}

			// compare MD5
			if (successful) { // only if content was loaded

				// If there is no MD5 header, or MessageDigest could not be created, both checksums
				// stay null and a successful response is accepted unchecked.
				if (headerChecksum != null && bodyChecksum != null) {

					boolean checksumsMatch = true;

					HashMap<String,String> md5ErrParams = null;
					
					// A header that does not decode to as many bytes as the MD5 digest (16) always
					// counts as a mismatch.
					if (headerChecksum.length == bodyChecksum.length) {
						for (int i=0; i<headerChecksum.length; ++i) {
							if (headerChecksum[i] != bodyChecksum[i]) {
								// mismatch found
								checksumsMatch = false;
								final String box_OS = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
								
								md5ErrParams = new HashMap<>();
								md5ErrParams.put("Product", "ProctorCache");
								md5ErrParams.put("OS", box_OS);
								md5ErrParams.put("url", url);
								md5ErrParams.put("buildVersion", Cache.getInstance().getBuildVersion());
								md5ErrParams.put("buildDate", Cache.getInstance().getBuildDate()); 
								// getContentDef is only called when contentDefId is non-null.
								// Otherwise "undef" is used.
								md5ErrParams.put("test name", contentDefId==null ? "undef" : Cache.getInstance().getContentDef(contentDefId).getTestName());
								md5ErrParams.put("form name", contentDefId==null ? "undef" : Cache.getInstance().getContentDef(contentDefId).getFormName());
								md5ErrParams.put("cache date", contentDefId==null ? "undef" : Cache.LOCAL_DATETIME_NODAY_FORMAT.format(Cache.getInstance().getContentDef(contentDefId).getResponseTime()));
								md5ErrParams.put("mismatchError", "Checksum mismatch by value: i=" + i);
								md5ErrParams.put("bodyChecksum", byteArrayToString(bodyChecksum));
								md5ErrParams.put("headerChecksum", byteArrayToString(headerChecksum));
								md5ErrParams.put("lastModified", Cache.formatDate(this.getLastModified(), Cache.RFC_1123_DATE_FORMAT));
								md5ErrParams.put("errorType", "MD5 Mismatch");
								// Only the index of the first differing byte is reported.
								break;
							}
						}

					} else {
						checksumsMatch = false;
						final String box_OS = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
						md5ErrParams = new HashMap<>();
						md5ErrParams.put("Product", "ProctorCache");
						md5ErrParams.put("OS", box_OS);
						md5ErrParams.put("url", url);
						md5ErrParams.put("buildVersion", Cache.getInstance().getBuildVersion());
						md5ErrParams.put("buildDate", Cache.getInstance().getBuildDate()); 
						md5ErrParams.put("test name", contentDefId==null ? "undef" : Cache.getInstance().getContentDef(contentDefId).getTestName());
						md5ErrParams.put("form name", contentDefId==null ? "undef" : Cache.getInstance().getContentDef(contentDefId).getFormName());
						md5ErrParams.put("cache date", contentDefId==null ? "undef" : Cache.LOCAL_DATETIME_NODAY_FORMAT.format(Cache.getInstance().getContentDef(contentDefId).getResponseTime()));
						md5ErrParams.put("mismatchError", "Checksum mismatch by length");
						md5ErrParams.put("headerChecksum", headerChecksum==null ? "null" : String.valueOf(headerChecksum.length));
						md5ErrParams.put("bodyChecksum", bodyChecksum==null ? "null" : String.valueOf(bodyChecksum.length));
						md5ErrParams.put("lastModified", Cache.formatDate(this.getLastModified(), Cache.RFC_1123_DATE_FORMAT));
						md5ErrParams.put("errorType", "MD5 Mismatch");
					}

					if (checksumsMatch) {
						setStatus(Status.OK);
					} else {
						// md5ErrParams is always filled on both mismatch paths, so it is non-null
						// here.
						setStatus(Status.CRITICAL, md5ErrParams.get("errorType"), md5ErrParams);
					}

					
				} else {
					setStatus(Status.OK);
				}

			} else {
				setStatus(Status.CRITICAL, "Failed to load content");
			}

		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	/*
     * search through headers for the content md5
     * order:
     *  look for "Content-MD5" header first then x-amz-meta-content-md5
     *    (most likely path)
     *  look for any header with "md5"
     *  if none found, return null
     *  if only 1 found, return that
     *  if more than one found, return null
     *
     */
    private String getMD5header (HttpURLConnection conn)
    {
      String strReturn = null;

      strReturn = conn.getHeaderField(HEADER_CONTENT_MD5);
      if (strReturn != null && strReturn.length() > 0)
      {
        return strReturn;
      }

      strReturn = conn.getHeaderField(HEADER_CONTENT_AMZ_MD5);
      if (strReturn != null && strReturn.length() > 0)
      {
        return strReturn;
      }

      // Any header whose name contains "md5" is used only if exactly one exists. None or several
      // give null.
      String[] strHeaders = getHeadersWithString (conn, "md5");

      if (strHeaders != null && strHeaders.length == 1)
      {
        strReturn = strHeaders[0];
      }

      return strReturn;
    } //end getMD5header


    /*
     * get's all headers whose names contain
     * the specified string
     * returns an empty array if none found
     *
     */

    private String[] getHeadersWithString (HttpURLConnection con, String strSearch)
    {
      List<String> listHeaders = new ArrayList<String>();
      String strThis = null;

      // the status line has a null key at index 0; skip it when present

      int iCt = 0;
      // Some implementations return the status line as a null key at index 0. Starting at 1 then
      // stops the loop from ending immediately.
      if (con.getHeaderFieldKey(0) == null)
      {
        iCt = 1;
      }

      // The scan stops at the first null key after the start index.
      while ((strThis = con.getHeaderFieldKey(iCt)) != null)
      {
        // Only the header name is lowercased, so strSearch must be given in lower case to match.
        if (strThis.toLowerCase().indexOf(strSearch) != -1)
        {
          listHeaders.add(con.getHeaderField(iCt));
        }

        ++iCt;
      }

      return listHeaders.toArray(new String[listHeaders.size()]);

    } // end getHeadersWithString






} // SquidCacheEntry
