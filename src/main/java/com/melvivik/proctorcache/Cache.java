package com.melvivik.proctorcache;

import com.melvivik.proctorcache.util.ProctorCacheUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ResponseCache;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * The primary cache abstraction code. This is an abstract base class for actual implementations.
 * For the reference implementation see com.melvivik.proctorcache.squid.SquidCache.
 */
public abstract class Cache
{
	public static final String CACHE_CLASS_PROPERTY = "cacheClass";
	public static final String CACHE_CLASS_DEFAULT = "com.melvivik.proctorcache.squid.SquidCache";

	public static final String CACHE_DEFAULT_MAX_AGE_PROPERTY = "cacheDefaultMaxAge";
	/**
	 * The value is in seconds: 30 * 60 = 1800.
	 */
	public static final int CACHE_DEFAULT_MAX_AGE_DEFAULT = 30*60;	// 30 min

	public static final String CACHE_DIR_PROPERTY = "cacheDir";
	public static final String CACHE_DIR_DEFAULT = "cache";

	public static final String CACHE_LOGS_DIR_PROPERTY = "cacheLogsDir";
	public static final String CACHE_LOGS_DIR_DEFAULT = "squid/logs";

	public static final String CACHE_SERVER_NAME_PROPERTY = "cacheServerName";
	public static final String CACHE_SERVER_NAME_DEFAULT = "ProctorCache";

	public static final String CACHE_SERVICE_NAME_PROPERTY = "cacheServiceName";
	public static final String CACHE_SERVICE_NAME_DEFAULT = "ProctorCache_Squid2.7";

	public static final String META_DATA_FILE_PROPERTY = "metaDataFile";
	public static final String META_DATA_FILE_DEFAULT = "cache/metaData.xml";

	public static final String PROXY_HOST_PROPERTY = "proxyHost";
	public static final String PROXY_HOST_DEFAULT = "localhost";

	public static final String PROXY_PORT_PROPERTY = "proxyPort";
	public static final int PROXY_PORT_DEFAULT = 4481;

	public static final String EXTERNAL_LOGGER_URL_PROPERTY = "logURL";
	public static final String EXTERNAL_LOGGER_URL = "http://log-server.example/Logs";
	
	public static final String EXTERNAL_LOGGER_ENABLED_PROPERTY = "pearsonExternalLoggerEnabled";
	public static final boolean EXTERNAL_LOGGER_ENABLED = false;
	
	public static final String BUILD_DATE_PROPERTY = "buildDate";
	public static final String BUILD_DATE = "none";
	
	public static final String BUILD_VERSION_PROPERTY = "buildVersion";
	public static final String BUILD_VERSION = "none";
	
	public static final String LANG_LOCALE_PROPERTY = "locale";
	public static final String LANG_LOCALE = "en_US";
	
	public static final String PROCTOR_PASSWD_PROPERTY = "proctorPwd";
	
	protected static final int MAX_LOADER_THREADS = 5;

	/** HTTP (RFC-1123) date format.  The only valid format according to HTTP/1.1 */
	public static final SimpleDateFormat RFC_1123_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	/** HTTP (RFC-1123) date format without day name.  Non-standard */
	public static final SimpleDateFormat RFC_1123_DATE_NODAY_FORMAT = new SimpleDateFormat("MMM dd, yyyy -- HH:mm:ss z", Locale.US);

	/** Localized date format using server's timezone */
	public static final SimpleDateFormat LOCAL_DATETIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a", Locale.US);

	/** Localized date format without day name using server's timezone. */
	public static final SimpleDateFormat LOCAL_DATETIME_NODAY_FORMAT = new SimpleDateFormat("MMM dd, yyyy -- h:mm a", Locale.US);

	public static final SimpleDateFormat LOCAL_TIME_FORMAT = new SimpleDateFormat( "h:mm a", Locale.US);

	/**
	 * SimpleDateFormat starts with the JVM default time zone. RFC 1123 dates are pinned to GMT,
	 * and the local formats are set explicitly to the default zone. The NODAY formats are not
	 * touched here and keep the zone they were built with.
	 */
	static
	{
		RFC_1123_DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "GMT"));
		LOCAL_DATETIME_FORMAT.setTimeZone( TimeZone.getDefault());
		LOCAL_TIME_FORMAT.setTimeZone( TimeZone.getDefault());
	}
	
	static public String CHAR_ENCODING = "UTF-8"; 
	
	private static Cache instance = null;
	private static String cacheDefaultLocale = null;
	
	// (Public Static) Returns a date string in the given format.
	// The format is thread-safe. 
	public static String formatDate( Date date, SimpleDateFormat dateFormat)
	{
		// SimpleDateFormat keeps mutable parse state, so the shared static formats must only be
		// used while holding their own monitor. Every caller formatting or parsing with them
		// should go through these helpers or lock the same object.
		synchronized ( dateFormat)
		{
			return dateFormat.format(date);
		}
	}	
	
	// (Public Static) Returns a date string in the given format.
	// The format is thread-safe. 
	public static String formatDate( Object date, SimpleDateFormat dateFormat)
	{
		// Replaces the "--" separator with HTML non-breaking spaces.
		synchronized ( dateFormat)
		{
			String dtFormatted = dateFormat.format(date);
			
			String retval;
			
			// Only a "--" after position 0 is replaced, so a string that begins with "--" is
			// returned unchanged. Of the formats here, only the NODAY ones contain "--". For
			// example, "Jan 05, 2024 -- 3:07 PM" gets ten non-breaking spaces in place of the
			// dashes, for HTML output.
			if (dtFormatted.indexOf( "--") > 0)
				retval = dtFormatted.replaceAll( "--", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			else
				retval = dtFormatted;
			
			return retval;
		}
	}	
		
	/**
	 * This returns null until startup() has created an instance.
	 */
	public static Cache getInstance()
	{
        return (instance);
    }

	// Returns a parsed date in the given format.
	// The format is thread-safe. 	
	public static Date parseDate( String dateString, SimpleDateFormat dateFormat) throws ParseException
	{
		// Parsing locks the same monitor as formatting, so a parse and a format on one shared
		// format never interleave.
		synchronized ( dateFormat) 
		{
			return dateFormat.parse( dateString);
		}
	}

	public static Cache startup(Properties properties) throws CacheException 
	{
		// This clears any JVM-wide ResponseCache, so URLConnection requests made by this process
		// are not answered from an installed response cache.
		ResponseCache.setDefault(null);
 		
		// This is set before any connection is opened, so HttpURLConnection reuses persistent
		// connections.
		System.setProperty("http.keepAlive", "true");
		
		String cls = properties.getProperty(CACHE_CLASS_PROPERTY);
		
		if (cls == null)
			cls = CACHE_CLASS_DEFAULT;
		
		// This must be set before initialize() runs, because setLocale(null) falls back to this
		// value. If it were set later, a null locale passed during initialize() would stay null.
		cacheDefaultLocale = properties.getProperty(LANG_LOCALE_PROPERTY);
		
		if (cacheDefaultLocale == null)
			cacheDefaultLocale = LANG_LOCALE;
		
		try
		{                       
			// The configured class must be a Cache subclass with an accessible no-arg constructor.
			// Otherwise the ClassCastException or instantiation error is wrapped below.
			Class<?> cacheClass = Class.forName(cls);

			// instance is assigned before initialize() runs, so getInstance() already returns it
			// from code called during initialize().
			instance = (Cache) cacheClass.newInstance();
            instance.initialize(properties);
		}
		catch (Exception e)
		{
			// Any failure here, including an IOException from initialize(), surfaces only as a
			// CacheException with the original as its cause.
			throw new CacheException("Failed to initialize cache.", e);
		}	    
		
		return (instance);
	}
	
	/**
	 * These defaults apply until a subclass's initialize() overrides them through the setters.
	 */
	private int cacheDefaultMaxAge = CACHE_DEFAULT_MAX_AGE_DEFAULT;
	
	private File cacheDir = new File(CACHE_DIR_DEFAULT);
	
 	private String cacheServerName = CACHE_SERVER_NAME_DEFAULT;
 	
 	private String cacheServiceName = CACHE_SERVICE_NAME_DEFAULT;
	
	private File metaDataFile = new File(META_DATA_FILE_DEFAULT);
	
	private String proxyHost = PROXY_HOST_DEFAULT;
	
	private int proxyPort = PROXY_PORT_DEFAULT;
	
	private String externalLoggerURL = EXTERNAL_LOGGER_URL;
	
	private boolean externalLoggerEnabled = EXTERNAL_LOGGER_ENABLED;
	
	private String buildDate = BUILD_DATE;
	
	private String buildVersion = BUILD_VERSION;
	
	/**
	 * locale and proctorPwd stay null until their setters are called.
	 */
	private String locale = null;

	private String proctorPwd = null;
	
	/**
	 *Returns the default max cache age wanted from remote servers.
	 *
	 * @return the default max cache age.
	 */
	public int getCacheDefaultMaxAge()
	{
		return (cacheDefaultMaxAge);
	}
	
	public String getExternalLoggerURL()
	{
		return (externalLoggerURL);
	}
	
	public boolean isExternalLoggerEnabled()
	{
		return (externalLoggerEnabled);
	}
	
	public String getBuildDate()
	{
		return (buildDate);
	}
	
	public String getBuildVersion()
	{
		return (buildVersion);
	}
	
	public String getLocale()
	{
		return (locale);
	}
	
	public String getProctorPwd()
	{
		return (proctorPwd);
	}
	
	/** 
	 * Returns the cache directory. 
	 * 
	 * @return the cache directory
	 */
	public File getCacheDir()
    {
		return (cacheDir);
    }
	
	/**
	 * Returns the cache server name.
	 *
	 * @return the cache server name
	 */
	public String getCacheServerName()
	{
		return (cacheServerName);
	}
	
	/**
	 * Returns the cache service name.
	 *
	 * @return the cache service name
	 */
	public String getCacheServiceName()
	{
		return (cacheServiceName);
	}

	/** 
	 * Returns the cache client session for the given key 
	 * 
	 * @param key the key name
	 * @return the client session 
	 */

	public abstract ClientSessionEntry getClientSession(String key);

	/**
	 * Returns the cache client session keys. 
	 * 
	 * @return the key set
	 */
	public abstract Set<String> getClientSessionKeys();

	/**
	 *  Returns the cache client sessions. 
	 * 
	 * @return the client sessions
	 */
	public abstract Collection<ClientSessionEntry> getClientSessionValues();

	/** 
	 * Returns the cache content entry for the given URL.
	 * 
	 * @param url the URL
	 * @return the cache content entry
	 */
	public abstract ContentEntry getContent(String url);

	/** 
	 * Returns the cache XML content entry for the given ID.
	 * 
	 * @param key the key name
	 * @return the content entry 
	 */
	public abstract Document getXMLContent(String key);

	/** 
	 * Returns the cache content definition entry for the given ID.
	 * 
	 * @param id the key name
	 * @return the content definition entry 
	 */
	public abstract ContentDefEntry getContentDef(String id);
		
	/** 
	 * Returns the cache content definition entry that contains the given URL.
	 * 
	 * @param containedUrl the URL
	 * @return the content definition entry
	 */
	public abstract ContentDefEntry getContentDefContaining(String containedUrl);
			
	/** 
	 * Returns the cache content definition entry keys. 
	 * 
	 * @return the key set 
	 */
	public abstract Set<String> getContentDefKeys();

	/** 
	 * Returns the cache content definition entrys. 
	 * 
	 * @return the content definitions 
	 */
	public abstract Collection<ContentDefEntry> getContentDefValues();

	/** 
	 * Returns the cache XML content keys. 
	 * 
	 * @return the key set 
	 */
	public abstract Set<String> getXMLContentKeys();

	/** 
	 * Returns the cache content keys. 
	 * 
	 * @return the key set 
	 */
	public abstract Set<String> getContentKeys();

	/** 
	 * Returns the cache content entrys. 
	 * 
	 * @return the content entries 
	 */
	public abstract Collection<ContentEntry> getContentValues();
	
	/**
	 * Add the HashMap to the fire extinguisher queue.
	 * 
	 * @param errorParams the error parameters
	 */
	public abstract void addErrorToFireExtinguisherQueue(HashMap<String, String> errorParams);
	/**
	 * Returns the cache content entrys for the given definition. 
	 * 
	 * @param contentDef the content definition
	 * @return the content entries 
	 */
	public abstract Collection<ContentEntry> getContentValues(ContentDefEntry contentDef);
	
	/** 
	 * Returns the cache meta data file.
	 * 
	 * @return the meta data file
	 */
	public File getMetaDataFile()
	{
		return (metaDataFile);
	}
	
	public Proxy getProxy()
	{
		// The InetSocketAddress constructor tries to resolve the host name. A port outside 0 to
		// 65535 throws IllegalArgumentException. A new Proxy is built on each call from the
		// current host and port.
		InetSocketAddress proxyAddr = new InetSocketAddress(getProxyHost(), getProxyPort());
		
		return (new Proxy(Proxy.Type.HTTP, proxyAddr));
	}
	
	public String getProxyHost()
	{
		return (proxyHost);		
	}
	
	public int getProxyPort()
	{
		return (proxyPort);
	}
		
	protected abstract void initialize(Properties properties) throws IOException;
	
	public abstract boolean sendQuickManifestXML();
	
	public abstract void ensurePreloadXMLRunning();
	/** 
	 * Load the cache meta data from disk.
	 *
	 */
	public abstract void loadMetaData() throws IOException;
	
	/**
	 * Puts an cache client session for the given key. 
	 * 
	 * @param key the key name
	 * @return the client session
	 */
    public abstract ClientSessionEntry putClientSession(String key );

    /** 
    * Puts an cache content entry for the given URL. 
    * 
    * @param url the URL
    * @param contentDefId the content definition ID
    * @return the cache content entry
    */
	public abstract ContentEntry putContent(String url, String contentDefId) throws IOException;
	
	
 	/** 
 	 * Puts an XML content in the cache.
 	 * 
 	 * @param content the document
 	 */
	public abstract void putXMLContent(Document content) throws IOException;

	/** 
	 * Puts an cache content definition entry for the given key
	 * 
	 * @param id the key name
	 * @return the content definition entry
	 */
    public abstract ContentDefEntry putContentDef(String id);

	/** 
	 * Removes the cache client session for the given key. 
	 * 
	 * @param key the key name
	 * @return the client session
	 */
    public abstract ClientSessionEntry removeClientSession( String key);

	/** 
	 * Removes the cache content entry for the given URL.
	 * 
	 * @param url the URL
	 * @return the cache content entry
	 */
	public abstract ContentEntry removeContent(String url);

	/** 
	 * Removes the cache content definition for the given ID 
	 * 
	 * @param id the key name
	 * @return the content definition entry
	 */
    public abstract ContentDefEntry removeContentDef( String id);

	/** 
	 * Removes the cache XML content for the given ID 
	 * 
	 * @param id the key name
	 * @return the XML document
	 */
    public abstract Document removeManifestXml( String id);

    /**
	 * Sets the default max age wants from remote servers.
	 *
	 * @param cacheDefaultMaxAge the cache default max age (in seconds)
	 */
	public void setCacheDefaultMaxAge(int cacheDefaultMaxAge)
	{
		this.cacheDefaultMaxAge = cacheDefaultMaxAge;
	}

	/** 
	 * Sets the cache directory. 
	 * 
	 * @param cacheDir the cache directory
	 */
	public void setCacheDir(File cacheDir)
	{
		this.cacheDir = cacheDir;
	}
	
	public void setCacheServerName(String cacheServerName)
	{
		this.cacheServerName = cacheServerName;
	}
	
	public void setCacheServiceName(String cacheServiceName)
	{
		this.cacheServiceName = cacheServiceName;
	}

	/** 
	 * Set the meta data file.
	 * 
	 * @param metaDataFile the meta data file
	 */
	public void setMetaDataFile(File metaDataFile)
	{
		this.metaDataFile = metaDataFile;
	}
	
	public void setExternalLoggerURL(String externalLoggerURL)
	{
		this.externalLoggerURL = externalLoggerURL;
	}
	
	public void setExternalLoggerEnabled(String externalLoggerEnabled)
	{
		// Only the exact lowercase string "true" enables the logger. A null, "TRUE" or "yes" all
		// give false.
		this.externalLoggerEnabled = ((externalLoggerEnabled == null) ? false : (externalLoggerEnabled.equals("true")));
	}
	
	public void setBuildDate(String buildDate)
	{
		this.buildDate = buildDate;
	}
	
	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}
			
	public void setLocale(String locale)
	{
		// A null locale takes the default captured by startup(), which is the "locale" property or
		// "en_US". If startup() has not run, this stays null.
		this.locale = (locale == null) ? cacheDefaultLocale : locale;
	}

	public void setProctorPwd(String proctorPwd)
	{
		// Both null and an empty string fall back to the default password from ProctorCacheUtil,
		// so this field is never left empty by this setter.
		this.proctorPwd = ((proctorPwd == null) || (proctorPwd.length() <= 0)) ? ProctorCacheUtil.getDefaultProctorPasswd() : proctorPwd;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}
	
	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Shutdown cache.
	 *
	 */
	public abstract void shutdown();
		
	/**
	 * Store the cache meta data.
	 * 
	 */
	public abstract void storeMetaData() throws IOException;

}
