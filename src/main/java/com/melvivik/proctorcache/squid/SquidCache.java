/*
 * Keeps in-memory caches of client sessions, content definitions, content entries and queued XML
 * manifests, filled by access events from a cache monitor that initialize registers this object
 * with. Each successful GET creates or touches a content entry and, when the event carries a test
 * form id, ties its URL to a content definition. A daemon maintenance thread, started by
 * initialize and restarted by the value getters, ages sessions, writes the metadata file every
 * five minutes, delivers queued error maps every two minutes and restarts the loader and manifest
 * threads every 30 seconds. The loader thread hands each entry marked as waiting to a fixed pool,
 * and shutdown stops the monitor, the pools and the maintainer before one last metadata write.
 */
package com.melvivik.proctorcache.squid;

import com.melvivik.proctorcache.AccessEvent;
import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheListener;
import com.melvivik.proctorcache.CacheMonitor;
import com.melvivik.proctorcache.ClientSessionEntry;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;
import com.melvivik.proctorcache.basic.BasicClientSessionEntry;
import com.melvivik.proctorcache.basic.BasicContentDefEntry;
import com.melvivik.proctorcache.bean.PreloadBean;
import com.melvivik.proctorcache.util.XmlUtil;

import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Includes squid-specific code.  Including periodically querying other servers and reacting to
 * access log items from its backend content cache.
 */
public class SquidCache extends Cache implements CacheListener, Runnable {
	private static Logger log = Logger.getLogger(SquidCache.class.getName());

    /**
     * Key under which initialize stores the single AsyncLoaderCounter; sendQuickManifestXML looks
     * the counter up by this id, so initialize must run before it.
     */
    public static final String ASYNC_LOADER_COUNTER_ID = "AsynCtrID";

    /* Property keys */
    public static final String CACHE_ACCESS_LOG_NAME_PROPERTY = "cacheAccessLogName";
    public static final String CACHE_ACCESS_LOG_NAME_DEFAULT = "access.log.";
    public static final String SQUID_HOME_DIR_PROPERTY = "squidHomeDir";
    public static final String SQUID_HOME_DIR_DEFAULT = "squid";
    private static final String META_DATA_ELEMENT_NAME = "MetaData";

    /**
     * Keyed by client remote address; entries are added by putClientSession and dropped by the
     * maintainer once their age passes their freshness lifetime.
     */
    private final HashMap<String, BasicClientSessionEntry> clientSessionCache = new HashMap<String, BasicClientSessionEntry>();
    /**
     * Keyed by content def id; loadMetaData fills it from the metadata file and storeMetaData
     * writes it back.
     */
    private final HashMap<String, BasicContentDefEntry> contentDefCache = new HashMap<String, BasicContentDefEntry>();
    /**
     * Keyed by URL; entries are created with a def id or with null, and null ones make up the
     * undefined group.
     */
    private final HashMap<String, SquidCacheEntry> contentCache = new HashMap<String, SquidCacheEntry>();
    /**
     * Manifests waiting to be loaded, each under a random UUID; PreloadXMLThread hands each one to
     * a loader and then removes it.
     */
    private final HashMap<String, Document> xmlContentCache = new HashMap<String, Document>();
    /**
     * FIFO of error and info maps, guarded by its own monitor; getErrorsFromFireExtinguisherQueue
     * drains it into a numbered map for delivery.
     */
    private final Queue<HashMap<String, String>> fireExtinguisherQueue = new LinkedList<HashMap<String, String>>();
    /**
     * Holds exactly one counter, put by initialize under ASYNC_LOADER_COUNTER_ID.
     */
    private final HashMap<String, AsyncLoaderCounter> asyncLoaderCounter = new HashMap<String, AsyncLoaderCounter>();
	private File squidHomeDir = null;
	private CacheMonitor cacheMonitor = null;
	private Thread maintenanceThread = null;
	private LoaderThread loaderThread = null;
    private PreloadXMLThread preloadXMLThread = null;
    private ErrorDeliverThread errorDeliverThread = null;
	private ThreadPoolExecutor loaderThreadPool = null;
    private ThreadPoolExecutor manifestXMLThreadPool = null;
    /**
     * Volatile so the maintenance loop sees the write made by shutdown; once false, none of the
     * ensure methods start a new thread.
     */
    private volatile boolean keepRunning = true;

	/**
	 * Every event gets a client session, but only a GET with a 2xx or 304 response touches
	 * content. For example, a 304 counts as successful, while a 301 or 404 leaves the content
	 * cache unchanged and only touches the session.
	 */
	public void cacheAccessed(AccessEvent e) {

        ContentDefEntry contentDef = null;

        // A client seen for the first time gets a session keyed and named by its remote address.
        ClientSessionEntry clientSession = getClientSession(e.getRemoteAddr());
		if (clientSession == null) {
			clientSession = putClientSession(e.getRemoteAddr());
            clientSession.setClientName(e.getRemoteAddr());
		}
		if (e.getRequestMethod().equalsIgnoreCase("GET")) {
            int responseCode = e.getResponseCode();
            boolean successful = (responseCode>=200 && responseCode<300) || responseCode == 304;

            // New entries are marked as waiting for the loader, so the next loader sweep fetches
            // them.
            if (successful && e.getTestFormId()!=null) {
				ContentEntry contentEntry = getContent(e.getRequestURL().toExternalForm());

                if (contentEntry == null) {
					contentEntry = putContent(e.getRequestURL().toExternalForm(), e.getTestFormId());
                    contentEntry.setForceExpire(false);
                    contentEntry.setStatus(Status.WARNING_LOW, ContentEntry.STATUS_LOADER_WAITING);
				}
                //verify contentDef has been saved in contentDef cache
                contentDef = getContentDefContaining(contentEntry.getURL());
                // When no definition lists this URL yet, one is created or extended by form id,
                // then read back by that id so the session touch below can use it.
                if(contentDef == null){
                    //use form versioning to save contentDef correctly by formDefId and version
                    createContentDefEntryWithFormVersioning(e);
                    contentDef = getContentDef(e.getTestFormId());
                }
                contentEntry.touch(clientSession);
			}

            // Content without a form id is stored with a null def id, falls into the undefined
            // group, and leaves contentDef null for the session touch.
            if (successful && e.getTestFormId()==null) {
                ContentEntry contentEntry = getContent(e.getRequestURL().toExternalForm());

                if (contentEntry == null) {
                    contentEntry = putContent(e.getRequestURL().toExternalForm(), null);
                    contentEntry.setForceExpire(false);
                    contentEntry.setStatus(Status.WARNING_LOW, ContentEntry.STATUS_LOADER_WAITING);
                }

                contentEntry.touch(clientSession);
            }
		}
		// Runs for every event, including non-GET and failed requests; contentDef is null unless
		// the form-id branch ran.
		clientSession.touch(e.getTNStatus(), contentDef);
	}

    /**
     * Builds a new definition from the event when none is stored under its form id; otherwise it
     * adds the request URL to the existing one. The check and the put happen under one lock, so
     * two events for the same form cannot each create an entry.
     */
    public void createContentDefEntryWithFormVersioning(AccessEvent e){
        synchronized (contentDefCache) {
            if (contentDefCache.get(e.getTestFormId())== null) {
                //requested contentDef not stored in contentDef cache
                log.log(Level.INFO, "ContentDef not found in contentDefCache,  Creating ContentDef Entry with id: {0}", e.getTestFormId());
                BasicContentDefEntry contentDefEntry = new BasicContentDefEntry(e);
                contentDefCache.put(contentDefEntry.getId(), contentDefEntry);
            } else {
                //contentDef found in contentDefCache using testformid and version, add url to contentDef
                BasicContentDefEntry contentDefEntry = contentDefCache.get(e.getTestFormId());
                contentDefEntry.addUrl(e.getRequestURL().toString());
            }
        }
    }

    /**
	 * Restarts the cache maintenance thread if it is not running.
	 */
	private void ensureCacheMaintainerRunning() {
		// A thread that has died is dropped so a new one can be started; the keepRunning check
		// stops restarts after shutdown.
		if (maintenanceThread != null && !maintenanceThread.isAlive()) {
			maintenanceThread = null;
		}
		if (maintenanceThread == null && keepRunning) {
			log.log(Level.INFO, "Starting CacheMaintainer thread");
			maintenanceThread = new Thread(this, "CacheMaintainer");
            // Daemon, so this thread does not keep the JVM alive on exit.
            maintenanceThread.setDaemon(true);
			maintenanceThread.start();
		}
	}

    /**
     * Allows one delivery thread at a time. While an earlier delivery is still alive, the new maps
     * go back on the queue for the next delivery cycle and get fresh msg/err numbers when drained
     * again.
     */
    private void deliverFireExtinguisherErrors(String errLogURL, HashMap<String, HashMap<String, String>> feErrors) {

        if (errorDeliverThread != null && !errorDeliverThread.isAlive()) {
            errorDeliverThread = null;
        }
        if (errorDeliverThread == null){
            errorDeliverThread = new ErrorDeliverThread(errLogURL, feErrors);
            errorDeliverThread.setDaemon(true);
            errorDeliverThread.start();
        } else {
            // the last delivery is still running: queue these again for the next one
            for (HashMap<String, String> feError : feErrors.values()) {
                addErrorToFireExtinguisherQueue(feError);
            }
        }
    }

	/**
	 * Restarts the loader thread if it is not running.
	 */
	private void ensureLoaderRunning() {
		if (loaderThread != null && !loaderThread.isAlive()) {
			loaderThread = null;
		}
		if (loaderThread == null && keepRunning) {
			log.log(Level.INFO, "Starting Loader thread");
			loaderThread = new LoaderThread();
			loaderThread.setDaemon(true);
			loaderThread.start();
		}
	}

    /**
     * Restarts the preloadxml thread if it is not running.
     */
    public void ensurePreloadXMLRunning() {
        if (preloadXMLThread != null && !preloadXMLThread.isAlive()) {
            preloadXMLThread = null;
        }
        if (preloadXMLThread == null && keepRunning) {
            log.log(Level.INFO, "Starting PreloadXMLThread");
            preloadXMLThread = new PreloadXMLThread();
            preloadXMLThread.setDaemon(true);
            preloadXMLThread.start();
        }
    }

	public ClientSessionEntry getClientSession(String clientIpAddr) {
		return clientSessionCache.get(clientIpAddr);
	}

	public Set<String> getClientSessionKeys() {
        synchronized (clientSessionCache) {
            // Returns the key set of a copy made under the lock, so callers can iterate while
            // sessions are added or removed, and changes to the set do not reach the cache.
            return new HashMap<String, BasicClientSessionEntry>(clientSessionCache).keySet();
        }
	}

	public Collection<ClientSessionEntry> getClientSessionValues() {
		// Reading the values also restarts the maintainer if it has died.
		ensureCacheMaintainerRunning();
        synchronized (clientSessionCache) {
            return new HashMap<String, ClientSessionEntry>(clientSessionCache).values();
        }
	}

	public ContentEntry getContent(String url) {
        synchronized (contentCache) {
            return contentCache.get(url);
        }
	}

    public Document getXMLContent(String xmlKey) {
        return xmlContentCache.get(xmlKey);
    }

	public ContentDefEntry getContentDef(String id) {
        synchronized (contentDefCache) {
            return contentDefCache.get(id);
        }
	}

    /**
     * Linear scan over a snapshot of every definition; the first one whose URL list holds the URL
     * is returned, or null if none does. getContentValues(null) calls this once per content entry.
     */
    public ContentDefEntry getContentDefContaining(String contentUrl) {
        Iterator<ContentDefEntry> contentDefIterator = getContentDefValues().iterator();
        while (contentDefIterator.hasNext()) {
            ContentDefEntry currentContentDef = contentDefIterator.next();
            if (currentContentDef.containsUrl(contentUrl))
                return currentContentDef;
        }
        return null;
    }

	public Set<String> getContentDefKeys() {
        synchronized (contentDefCache) {
            return new HashMap<String, BasicContentDefEntry>(contentDefCache).keySet();
        }
	}

	public Collection<ContentDefEntry> getContentDefValues() {
		ensureCacheMaintainerRunning();
        synchronized (contentDefCache) {
            // Snapshot taken under the lock, for the same reason as the key getters.
            return new HashMap<String, ContentDefEntry>(contentDefCache).values();
        }
	}

    public Set<String> getXMLContentKeys() {
        synchronized (xmlContentCache) {
            return new HashMap<String, Document>(xmlContentCache).keySet();
        }
    }

	public Set<String> getContentKeys() {
        synchronized (contentCache) {
            return new HashMap<String, SquidCacheEntry>(contentCache).keySet();
        }
	}

	public Collection<ContentEntry> getContentValues() {
		ensureCacheMaintainerRunning();
        synchronized (contentCache) {
            return new HashMap<String, ContentEntry>(contentCache).values();
        }
	}

    public void addErrorToFireExtinguisherQueue(HashMap<String, String>errmap) {
        synchronized (fireExtinguisherQueue) {
            fireExtinguisherQueue.add(errmap);
        }
    }

    /**
     * Drains the whole queue. Maps whose errorType is "info" are keyed msg0, msg1 and so on, and
     * all others, including maps without errorType, are keyed err0, err1. For example, a queue of
     * info, error, info gives msg0, err0, msg1. Returns null when the queue is empty, which the
     * maintainer uses to skip delivery.
     */
    public HashMap<String,HashMap<String,String>> getErrorsFromFireExtinguisherQueue() {
        synchronized (fireExtinguisherQueue) {
            if (!fireExtinguisherQueue.isEmpty()) {
                HashMap<String, HashMap<String,String>> feErrors = new HashMap<String, HashMap<String,String>>();
                int errindex = 0;
                int msgindex = 0;

                while (!fireExtinguisherQueue.isEmpty()) {
                    HashMap<String,String> feErrorMap = fireExtinguisherQueue.remove();
                    if (feErrorMap.get("errorType")!=null && (feErrorMap.get("errorType").equals("info"))) {
                        feErrors.put("msg" + msgindex, feErrorMap);
                        msgindex++;
                    } else {
                        feErrors.put("err" + errindex, feErrorMap);
                        errindex++;
                    }
                }
                return feErrors;
            } else {
                return null;
            }
        }
    }

    /**
     * A null def means the undefined group: every entry that no definition claims. Otherwise it
     * returns the entries for the def's URLs that exist in the content cache, and URLs without an
     * entry are skipped. Results are keyed by URL, so a URL listed twice appears once.
     */
    public Collection<ContentEntry> getContentValues(ContentDefEntry contentDef) {
        ensureCacheMaintainerRunning();

        HashMap<String, ContentEntry> contentMap = new HashMap<String,ContentEntry>();

        if (contentDef == null) {
            // Null content def indicates undef.
            Iterator<ContentEntry> contentIterator = getContentValues().iterator();
            ContentEntry content = null;
            while (contentIterator.hasNext()) {
                content = contentIterator.next();

                // Only load content not associated with a contentDef
                if (getContentDefContaining(content.getURL()) == null) {
                    contentMap.put(content.getURL(), content);
                }
            }
        } else {
            Iterator<String> contentIterator = contentDef.getUrlIterator();
            String url = null;
            ContentEntry content = null;
            while (contentIterator.hasNext()) {
                url = contentIterator.next();
                content = getContent(url);
                if (content != null) {
                    contentMap.put(url, content);
                }
            }
        }

        return contentMap.values();
    }

    public File getSquidHomeDir() {
        return squidHomeDir;
    }

    /**
     * True at most once per 60 seconds across all callers, because the check and the update run
     * under the counter map's lock.
     */
    public boolean sendQuickManifestXML() {

        boolean sendAQuickAsyncBatch;

        synchronized (asyncLoaderCounter) {
            sendAQuickAsyncBatch =  asyncLoaderCounter.get(ASYNC_LOADER_COUNTER_ID).sendAQuickAsyncBatch();
        }

        return sendAQuickAsyncBatch;
    }

	/**
	 * Integer.parseInt on the max age and the proxy port throws NumberFormatException if either
	 * property is missing or not numeric, which aborts initialization before any thread starts.
	 */
	protected void initialize(Properties properties) throws IOException {
		log.log(Level.INFO, "Initializing SquidCache");

        asyncLoaderCounter.put(ASYNC_LOADER_COUNTER_ID, new AsyncLoaderCounter());

        setCacheDefaultMaxAge(Integer.parseInt(properties.getProperty(CACHE_DEFAULT_MAX_AGE_PROPERTY)));
		setCacheDir(new File(properties.getProperty(CACHE_DIR_PROPERTY)));
		setCacheServerName(properties.getProperty(CACHE_SERVER_NAME_PROPERTY));
		setCacheServiceName(properties.getProperty(CACHE_SERVICE_NAME_PROPERTY));
		setMetaDataFile(new File(properties.getProperty(META_DATA_FILE_PROPERTY)));
		setExternalLoggerURL(properties.getProperty(EXTERNAL_LOGGER_URL_PROPERTY));
        setExternalLoggerEnabled(properties.getProperty(EXTERNAL_LOGGER_ENABLED_PROPERTY)); //enable external logger(FireExtinguisher)
		setBuildDate(properties.getProperty(BUILD_DATE_PROPERTY));
		setBuildVersion(properties.getProperty(BUILD_VERSION_PROPERTY));
        setProxyHost(properties.getProperty(PROXY_HOST_PROPERTY));
        setProxyPort(Integer.parseInt(properties.getProperty(PROXY_PORT_PROPERTY)));
        setProctorPwd(properties.getProperty(PROCTOR_PASSWD_PROPERTY));
        setLocale(null);
		setSquidHomeDir(new File(properties.getProperty(SQUID_HOME_DIR_PROPERTY)));

        // An existing path that is not a regular file stops initialization with an IOException,
        // but a failure while reading the file is only logged, and startup continues with whatever
        // was loaded.
        if (getMetaDataFile().exists()) {
			if (!getMetaDataFile().isFile()) throw new IOException("Failed obstruction check on index file.");
			try {
				loadMetaData();
			}
			catch (IOException e) {
				log.log(Level.SEVERE, "Failed to load cache index.", e);
			}
		}


        String box_OS = System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+ System.getProperty("os.arch");

        //Add info to feQueue to log appliance version/os info
        HashMap<String,String> pcInfoParams = new HashMap<String,String>();
        pcInfoParams.put("Product","ProctorCache");
        pcInfoParams.put("OS",box_OS);
        pcInfoParams.put("buildVersion",getBuildVersion());
        pcInfoParams.put("buildDate",getBuildDate());
        // The "info" type makes this map be keyed as a msg rather than an err when drained; it
        // goes out with the first delivery if the external logger is enabled.
        pcInfoParams.put("errorType","info");

        addErrorToFireExtinguisherQueue(pcInfoParams);

		// Start cache monitor
		cacheMonitor = new SquidCacheMonitor(properties.getProperty(CACHE_LOGS_DIR_PROPERTY),
				properties.getProperty(CACHE_ACCESS_LOG_NAME_PROPERTY));
		// The listener is registered before startup so the first access events already reach
		// cacheAccessed.
		cacheMonitor.addCacheListener(this);
		cacheMonitor.startup();

		// Ensure the maintainer thread is running.
		ensureCacheMaintainerRunning();
	}

	/**
	 * Each content def element, except the undefined one, is rebuilt into a definition plus one
	 * waiting content entry per URL. The undefined element's url children become entries with a
	 * null def id. A failing element is logged and skipped, and the first such IOException is
	 * rethrown after every element has been tried. A missing file is silently accepted.
	 */
	public void loadMetaData() throws IOException {
		log.log(Level.INFO, "Loading metadata from file " + getMetaDataFile().getAbsolutePath());
		IOException firstException = null;
		BufferedReader metaDataReader = null;
		try {

			metaDataReader = new BufferedReader(new InputStreamReader(new FileInputStream(getMetaDataFile()),
                    CHAR_ENCODING));

			Document indexDoc = XmlUtil.readXMLDocument(metaDataReader);
			Element indexElement = indexDoc.getDocumentElement();

			List<Element> contentDefEntryElements = XmlUtil.getElements(ContentDefEntry.CONTENT_DEF_ENTRY_ELEMENT_NAME, indexElement);
			if (contentDefEntryElements != null && contentDefEntryElements.size()>0) for (int i=0; i<contentDefEntryElements.size(); i++) {
				String contentDefId = null;
				try {
					// Continue inside the try moves on to the next def element.
					if (contentDefEntryElements.get(i) == null) continue;

					BasicContentDefEntry contentDefEntry = null;

					contentDefId = XmlUtil.getAttributeAsString(ContentDefEntry.ID_ATTRIBUTE_NAME, contentDefEntryElements.get(i));
					log.log(Level.INFO, "Loading contentDefId=" + contentDefId);

					// The undefined id is matched case-insensitively; an element with no id also
					// takes the URL-only path below.
					if (contentDefId != null && !contentDefId.equalsIgnoreCase(ContentDefEntry.UNDEFINED_CONTENT_DEF_ID)) {
						contentDefEntry = new BasicContentDefEntry(contentDefEntryElements.get(i));
	            		contentDefCache.put(contentDefEntry.getId(), contentDefEntry);
					}
					if (contentDefEntry == null) {

						List<Element> urlElements = XmlUtil.getElements(ContentDefEntry.URL_ELEMENT_NAME, contentDefEntryElements.get(i));
						// An undefined element with no url children adds nothing.
						if (urlElements == null || urlElements.size()==0) continue;

						for (int j=0; j<urlElements.size(); j++) {
							if (urlElements.get(j) == null) continue;
							String url = urlElements.get(j).getTextContent();

			            	SquidCacheEntry contentEntry = new SquidCacheEntry(url, null);
			            	contentEntry.setStatus(Status.WARNING_LOW, ContentEntry.STATUS_LOADER_WAITING);
	                        contentCache.put(contentEntry.getURL(), contentEntry);
						}
					}
					else {
						// URLs come from the rebuilt definition, so each entry carries that
						// definition's id.
						Iterator<String> contentIterator = contentDefEntry.getUrlIterator();
						while (contentIterator.hasNext()) {
			            	SquidCacheEntry contentEntry = new SquidCacheEntry(contentIterator.next(), contentDefEntry.getId());
			            	// Every entry restored from the file starts as waiting, so the loader
			            	// fetches it again after a restart.
			            	contentEntry.setStatus(Status.WARNING_LOW, ContentEntry.STATUS_LOADER_WAITING);
	                        contentCache.put(contentEntry.getURL(), contentEntry);
						}
					}
				}
				catch (IOException e) {
					log.log(Level.WARNING, "Failed to load contentDefId=" + contentDefId, e);
					if (firstException == null) firstException = e;
					// Continue bravely on...
				}
			}

			// Throw first exception after loading what you can...
			if (firstException != null) throw firstException;
		}
		catch (FileNotFoundException e) {
			// That's OK, just wait until we have data to write.
		}
		finally {
			// The reader is closed even when parsing fails, and a close failure is only logged so
			// it cannot hide the earlier exception.
			if (metaDataReader != null) {
				try {
					metaDataReader.close();
				}
				catch (IOException e) {
					log.log(Level.WARNING, "Failed to close content def stream.", e);
					// Ignoring since it happend in a finally clause.
				}
			}
		}
	}

	/**
	 * Returns the stored session for the address, or creates and stores a new one.
	 */
	public ClientSessionEntry putClientSession(String clientIpAddr) {

		BasicClientSessionEntry clientSessionEntry = clientSessionCache.get(clientIpAddr);

		if (clientSessionEntry == null) {
			log.log(Level.INFO, "Adding client session entry " + clientIpAddr);
			clientSessionEntry = new BasicClientSessionEntry(clientIpAddr);
            synchronized (clientSessionCache) {
                clientSessionCache.put(clientSessionEntry.getClientAddr(), clientSessionEntry);
            }
		}
		return clientSessionEntry;
	}

    /**
     * Each call stores under a fresh random UUID, so putting the same document twice queues it
     * twice; the key is not returned, and PreloadXMLThread finds it by enumerating keys.
     */
    public void putXMLContent(Document manifestXML) {

        String manifestKey = UUID.randomUUID().toString();

        synchronized (xmlContentCache) {
            xmlContentCache.put(manifestKey, manifestXML);
        }
    }

	/**
	 * Get-or-create under the lock, so concurrent callers for one URL receive the same entry. An
	 * existing entry keeps its original def id and the contentDefId argument is ignored.
	 */
	public ContentEntry putContent(String url, String contentDefId) {
        synchronized (contentCache) {
            SquidCacheEntry contentEntry = contentCache.get(url);

            if (contentEntry == null) {
                log.log(Level.FINE, "Adding content entry " + url);
                contentEntry = new SquidCacheEntry(url, contentDefId);
                contentCache.put(contentEntry.getURL(), contentEntry);
            }
            return contentEntry;
        }
	}

	/**
	 * Get-or-create under the lock, same as putContent.
	 */
	public ContentDefEntry putContentDef(String id) {
        synchronized (contentDefCache) {
            BasicContentDefEntry contentDefEntry = contentDefCache.get(id);

            if (contentDefEntry == null) {
                log.log(Level.INFO, "Adding content def entry " + id);
                contentDefEntry = new BasicContentDefEntry(id);
                contentDefCache.put(contentDefEntry.getId(), contentDefEntry);
            }
            return contentDefEntry;
        }
	}

	public ClientSessionEntry removeClientSession(String clientIpAddr) {
		log.log(Level.INFO, "Removing client session entry " + clientIpAddr);
        synchronized (clientSessionCache) {
            return clientSessionCache.remove(clientIpAddr);
        }
	}

	public ContentEntry removeContent(String url) {
		log.log(Level.FINE, "Removing content entry " + url);
        SquidCacheEntry contentEntry = null;
        synchronized (contentCache) {
            contentEntry = contentCache.remove(url);
        }
		return contentEntry;
	}

	public ContentDefEntry removeContentDef(String id) {
		log.log(Level.FINE, "Removing content def entry " + id);
		ContentDefEntry contentDef = null;
        synchronized (contentDefCache) {
            contentDef = contentDefCache.remove(id);
        }

        // The names are logged only when an entry was actually removed.
        if (contentDef!=null) {
			log.log(Level.INFO, "Removing contentDef '" + contentDef.getTestName() + " " + contentDef.getFormName() + "'.");
		}

		return contentDef;
	}

    /**
     * Returns null when no manifest is stored under the id.
     */
    public Document removeManifestXml(String id) {
        Document manifestxml = null;

        synchronized (xmlContentCache) {
            manifestxml = xmlContentCache.remove(id);
        }
        return manifestxml;
    }


	/**
	 * Cache maintenance thread.
	 */
    public void run() {
		log.log(Level.INFO, "Starting SquidCache CacheMaintainer");

		try {

			// Starting at zero makes the first pass store metadata and deliver errors at once. For
			// example, 0 + 300000 is far below the current epoch milliseconds, so the check is
			// true.
			long lastStoreIndexTime = 0;
            long lastErrorDeliveryTime = 0;
            long storeIndexInterval = 300000L;
            long errorDeliverInterval = 120000L;
            long maintenanceInterval = 30000L;
            long currentTime;
            long nextStoreIndexTime;
            long nextErrorDeliveryTime;

            HashMap<String,HashMap<String,String>> fireExtinguisher_errors;
            // The logger URL and enabled flag are read once when the thread starts; later changes
            // take effect only in a new maintainer thread.
            String fireExtinguisher_logger_url = getExternalLoggerURL();
            boolean fireExtinguisher_enabled = isExternalLoggerEnabled();

            while (keepRunning) {
				// clear any expired clients from cache

				log.log(Level.INFO, "SquidCache CacheMaintainer running.");

				Iterator<ClientSessionEntry> sessionIterator = getClientSessionValues().iterator();
				while (sessionIterator.hasNext()) {
					ClientSessionEntry currentSession = sessionIterator.next();

					// The first matching branch wins, tested in this order: past the freshness
					// lifetime removes the session, then long idle, then short idle, and otherwise
					// OK.
					if (currentSession.getAge() > currentSession.getFreshnessLifetime()) {
						removeClientSession(currentSession.getClientAddr());
					}
					else if (currentSession.getAge() > ClientSessionEntry.SECONDS_IDLE_LONG) {
						currentSession.setStatus(Status.WARNING_MED, "Long Idle");
					}
					else if (currentSession.getAge() > ClientSessionEntry.SECONDS_IDLE_SHORT) {
						currentSession.setStatus(Status.WARNING_LOW, "Idle");
					}
					else {
						currentSession.setStatus(Status.OK);
					}
				}

				// Read once per pass and reused for the error delivery check below.
				currentTime = System.currentTimeMillis();
				nextStoreIndexTime = lastStoreIndexTime + storeIndexInterval;
				if (currentTime > nextStoreIndexTime) {
					log.log(Level.INFO, "SquidCache CacheMaintainer storing metadata.");
					try {
						storeMetaData();
						// The timestamp moves only on success, so a failed store is retried on the
						// next pass 30 seconds later.
						lastStoreIndexTime = System.currentTimeMillis();
					}
					catch (IOException e) {
						log.log(Level.SEVERE, "Failed to store cache index.", e);
					}
				}
				else {
					log.log(Level.FINE, "SquidCache CacheMaintainer will store metadata in " + ((nextStoreIndexTime - currentTime) / 1000) + " seconds.");
				}

                nextErrorDeliveryTime = lastErrorDeliveryTime + errorDeliverInterval;

                if (currentTime > nextErrorDeliveryTime) {
                    fireExtinguisher_errors = getErrorsFromFireExtinguisherQueue();
                    // When delivery is disabled the drained maps are discarded, so the queue does
                    // not build up.
                    if (fireExtinguisher_errors != null && fireExtinguisher_enabled) {
                        deliverFireExtinguisherErrors(fireExtinguisher_logger_url, fireExtinguisher_errors);
                    }
                    // Updated whether or not anything was sent, so the next drain comes two
                    // minutes later.
                    lastErrorDeliveryTime = System.currentTimeMillis();

                }

                // The loader thread ends after a sweep that finds nothing waiting, and the preload
                // thread after one pass, so both are restarted here every cycle.
                ensurePreloadXMLRunning();
				ensureLoaderRunning();

                try {
                    // An interrupt from shutdown ends the sleep early, and the loop then sees
                    // keepRunning false.
                    Thread.sleep(maintenanceInterval);
                }
                catch (InterruptedException e) {
                    // Ignore.
                }
                // Just go again...
			}
		}
		catch (Exception e) {
			// Any other exception ends the loop; a later call to a value getter can start a new
			// maintainer through ensureCacheMaintainerRunning.
			log.log(Level.SEVERE, "CacheMaintainer crashing.", e);
		}

		log.log(Level.INFO, "SquidCache CacheMaintainer shut down");
	}

	/**
	 * Set the home directory where squid is installed (must have write access).
	 *
	 * @param squidHomeDir The home of squid.
	 */
	public void setSquidHomeDir(File squidHomeDir) {
		this.squidHomeDir = squidHomeDir;
	}

	/**
	 * The flag is cleared first so nothing restarts, then the monitor stops so no new events
	 * arrive. Next the pools are shut down and the maintainer is interrupted and given up to five
	 * seconds to exit, before a final metadata write. The loader and preload threads themselves
	 * are not joined.
	 */
	public void shutdown() {
		log.log(Level.INFO, "Shutting down SquidCache");

		keepRunning = false;

		if (cacheMonitor != null) {
			log.log(Level.INFO, "Shutting down AccessMonitor");
			cacheMonitor.shutdown();
			cacheMonitor = null;
		}

        if (loaderThreadPool != null) {
        	log.log(Level.INFO, "Shutting down Loader thread pool");
        	// ThreadPoolExecutor.shutdown lets tasks already queued run to completion but accepts
        	// no new ones.
        	loaderThreadPool.shutdown();
        	loaderThreadPool = null;
        }

        if (manifestXMLThreadPool != null) {
        	log.log(Level.INFO, "Shutting down manifest thread pool");
        	manifestXMLThreadPool.shutdown();
        	manifestXMLThreadPool = null;
        }

		if (maintenanceThread != null) {
			log.log(Level.INFO, "Shutting down CacheMaintainer");
			maintenanceThread.interrupt();

			try {
				maintenanceThread.join(5000L);
			}
			catch (InterruptedException e) {
				log.log(Level.WARNING, "Waiting for shutdown interrupted.", e);
			}
		}

		try {
			log.log(Level.INFO, "Shutdown storing metadata");
			// Written even if the maintainer did not finish within the join timeout.
			storeMetaData();
		}
		catch (IOException e) {
			log.log(Level.SEVERE, "Shutdown failed to store metadata.", e);
		}
	}

	/**
	 * Builds a MetaData root with one element per definition from toXMLElement, plus one element
	 * under the undefined id listing the URLs of entries no definition claims. The document is
	 * fully built before the file is opened, so a failure while building leaves the old file
	 * untouched.
	 */
	public void storeMetaData() throws IOException {
		log.log(Level.INFO, "Storing metadata in file " + getMetaDataFile().getAbsolutePath());

		BufferedWriter metaDataWriter = null;
		try {

			Document indexDocument = XmlUtil.getNewXMLDocument();
			Element indexElement = indexDocument.createElement(META_DATA_ELEMENT_NAME);
			indexDocument.appendChild(indexElement);

			Iterator<ContentDefEntry> contentDefIterator = getContentDefValues().iterator();
			while (contentDefIterator.hasNext()) {
				// The cast holds because contentDefCache only stores BasicContentDefEntry values.
				BasicContentDefEntry contentDef = (BasicContentDefEntry)contentDefIterator.next();
				indexElement.appendChild(contentDef.toXMLElement(indexDocument));
			}

			Collection<ContentEntry> undefContent = getContentValues(null);
			// The undefined element is written only when such content exists; loadMetaData reads
			// it back into null-def entries.
			if (undefContent.size()>0) {
				Element undefinedElement = indexDocument.createElement(ContentDefEntry.CONTENT_DEF_ENTRY_ELEMENT_NAME);
				XmlUtil.setAttribute(ContentDefEntry.UNDEFINED_CONTENT_DEF_ID, ContentDefEntry.ID_ATTRIBUTE_NAME, undefinedElement);
				indexElement.appendChild(undefinedElement);
				Iterator<ContentEntry> contentIterator = undefContent.iterator();
	            while (contentIterator.hasNext()) {
	            	String url = contentIterator.next().getURL();
	        		Element urlElement = indexDocument.createElement(ContentDefEntry.URL_ELEMENT_NAME);
	        		undefinedElement.appendChild(urlElement);
	        		Text urlText = indexDocument.createTextNode(url);
	        		urlElement.appendChild(urlText);
	            }
			}

			// FileOutputStream truncates the existing file here, after the document is complete.
			metaDataWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getMetaDataFile()),
                    CHAR_ENCODING));

			XmlUtil.writeXMLDocument(indexDocument, metaDataWriter);
			metaDataWriter.flush();

		}
		finally {
			if (metaDataWriter != null) {
				try {
					metaDataWriter.close();
				}
				catch (IOException e) {
					log.log(Level.WARNING, "Failed to close content def stream.", e);
					// Ignoring since it happend in a finally clause.
				}
			}
		}
	}

	/**
	 * Content loader thread.
	 */
	private class LoaderThread extends Thread {

        /**
         * The pool is created once, with MAX_LOADER_THREADS as both core and maximum size and an
         * unbounded queue, so extra tasks wait in the queue. Each sweep submits waiting entries
         * def by def, then the undefined group, and waits after each batch. Sweeps repeat while
         * anything was submitted, and the thread ends after a sweep that submits nothing.
         */
        public void run() {

			try {
				if (loaderThreadPool == null) loaderThreadPool = new ThreadPoolExecutor(
						MAX_LOADER_THREADS, MAX_LOADER_THREADS, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

				boolean loadedSomething;
				do {
					log.log(Level.INFO, "LoaderThread sweeping for content to load.");
					loadedSomething = false;

					Iterator<ContentDefEntry> contentDefIterator = getContentDefValues().iterator();
					while (contentDefIterator.hasNext()) {
						ContentDefEntry contentDef = contentDefIterator.next();
						if (loadContents(getContentValues(contentDef))) {
							log.log(Level.INFO, "LoaderThread sweeping contentDef '" + contentDef.getTestName() + " " + contentDef.getFormName() + "'.");
							loadedSomething = true;
							// Waiting lets one definition's batch drain from the queue before the
							// next is submitted; tasks already taken by workers may still be
							// running.
							waitForLoad();
						}
					}

					// Load content that is not part of a content set...
					// (it is not possible for that content to be part of a content def, it would
					//  have been loaded on the previous content def iteration)
					if (loadContents(getContentValues(null))) {
						log.log(Level.INFO, "LoaderThread sweeping contentDef 'undefined'.");
						loadedSomething = true;
						waitForLoad();
					}

				} while (loadedSomething); // Repeat until there are no more content to load.
			}
			catch (Exception e) {
				log.log(Level.WARNING, "LoaderThread failure...", e);
			}
		}
        /**
         * Submits every entry whose reason is exactly STATUS_LOADER_WAITING and reports whether
         * any was submitted.
         */
        private boolean loadContents(Collection<ContentEntry> contentValues) {
			boolean loadedSomething = false;
			Iterator<ContentEntry> contentIterator = contentValues.iterator();
            while (contentIterator.hasNext()) {
				SquidCacheEntry currentContent = (SquidCacheEntry)contentIterator.next();

				// ContentLoader replaces this reason with the loading one when it starts, so an
				// entry whose task has begun is not picked up again.
				if (ContentEntry.STATUS_LOADER_WAITING.equals(currentContent.getStatusReason())) {
					loadedSomething = true;
					loaderThreadPool.execute(new ContentLoader(currentContent));
				}
			}
            return loadedSomething;
		}
		/**
		 * Polls every 100 ms until the pool queue is empty, logging progress at most once per
		 * second.
		 */
		private void waitForLoad() {
			long queueSize;
			long lastLogTime = 0;
			do {
				queueSize = loaderThreadPool.getQueue().size();
				if (queueSize > 0) {
					if (System.currentTimeMillis() > lastLogTime + 1000L) {
						log.log(Level.INFO, "LoaderThread working... activeCount=" + loaderThreadPool.getActiveCount() + ", " + loaderThreadPool.getPoolSize() + ", queueSize=" + loaderThreadPool.getQueue().size());
						lastLogTime = System.currentTimeMillis();
					}
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						// Ignore.
					}
				}
			}
			while (queueSize > 0);
		}
    }

    /**
     * Preload XML Manifest thread:
     * Hands each queued XML manifest to a loader and removes it from the queue.
     */
    private class PreloadXMLThread extends Thread {
       /**
        * The single-thread pool loads manifests one at a time in submission order. Keys come from
        * a snapshot, and each manifest is submitted and then removed; manifests added after the
        * snapshot wait for the next run, which the maintainer starts.
        */
       public void run() {
           try {
               if (manifestXMLThreadPool == null) manifestXMLThreadPool = new ThreadPoolExecutor(
                       1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

               log.log(Level.INFO, "preloadXMLThread sweeping for content to load.");

               Set<String> aKeySet = getXMLContentKeys();
               for (String akey : aKeySet) {
                   Document manifestXML = getXMLContent(akey);
                   manifestXMLThreadPool.execute(new XMLContentLoader(manifestXML));
                   removeManifestXml(akey);
               }
           }
           catch (Exception e) {
               log.log(Level.WARNING, "preloadXMLThread failure...", e);
           }
       }
    }
    /**
	 * Individual unit of work for loading content.
	 */
	private class ContentLoader implements Runnable {

		private final SquidCacheEntry content;

		ContentLoader (SquidCacheEntry content) {
			log.log(Level.FINE, "ContentLoader created for " + content.getURL());
			this.content = content;
		}

		/**
		 * Makes up to three attempts. An attempt succeeds when load returns and the status level
		 * is not above OK's. An IOException counts as a failure, and notSuccessful keeps its true
		 * value. For example, fail, fail, succeed leaves retryCounter at 2, and three failures
		 * leave it at 3.
		 */
		public void run() {
        log.log(Level.FINE, "ContentLoader loading " + content.getURL());

				// Marks the entry as loading so later loader sweeps do not submit it again.
				content.setStatus(Status.WARNING_MED, ContentEntry.STATUS_LOADER_LOADING);

				int retryCounter = 0;
				int maxRetries = 3;
				boolean notSuccessful = true;
				Exception exceptionThrown = null;

				while (notSuccessful && retryCounter < maxRetries ) {
					// Cleared per attempt, so after the loop it holds only the last attempt's
					// exception.
					exceptionThrown = null;
					try { //Retry
						content.load();
                        notSuccessful = content.getStatus().getLevel() > Status.OK.getLevel();
					}
					catch (IOException e) {
						exceptionThrown = e;
					}
					// Counts failed attempts; this number is reported as the retries value.
					if (notSuccessful) retryCounter++;
				}

				if (notSuccessful) {
                    if (exceptionThrown != null) {
						log.log(Level.WARNING, "Failed to load content.", exceptionThrown);
					}

                    //Check if error is md5mismatch and contains md5 error params

                    if (content != null && content.getStatusReason().equals("MD5 Mismatch")) {
                        HashMap<String,String> errObj = content.getMd5_err_params();
                        if (errObj != null) {
                            log.log(Level.WARNING, errObj.get("mismatchError")+": headerChecksum="+errObj.get("headerChecksum")+", bodyChecksum="+errObj.get("bodyChecksum"));
                            errObj.put("retries",String.valueOf(retryCounter));//add number of retries
                            String exceptionStr = (exceptionThrown!=null)?exceptionThrown.getMessage():"none";
                            errObj.put("exceptionThrown", exceptionStr);
                            getInstance().addErrorToFireExtinguisherQueue(errObj);
                        }
                    }

				} else {
					log.log(Level.FINE, "ContentLoader finished loading " + content.getURL());
                }
		}

	}

    /**
	 * Individual unit of work for loading an XML manifest into the cache.
	 */
	private class XMLContentLoader implements Runnable {

		private final Document xmlManifest;

		XMLContentLoader(Document xmlManifest) {
			this.xmlManifest = xmlManifest;
		}

		/**
		 * A fresh PreloadBean loads each manifest. On IOException the manifest is only logged,
		 * since it was already removed from the queue.
		 */
		public void run() {
           try {
               PreloadBean preloadBean = new PreloadBean();
               preloadBean.loadIntoCache(xmlManifest);
           }
           catch (IOException e) {
               log.log(Level.SEVERE, "Failed to load xmlManifest.", e);
           }
        }
    }

    /**
     * Async Loader Counter
     * Used to keep track of the time interval between quick manifest deliveries.
     */
    private class AsyncLoaderCounter {

        /**
         * Zero makes the first call return true.
         */
        private long lastAsyncXMLDeliveryTime = 0;


        public AsyncLoaderCounter() {
        }


        /**
         * Returns true and records the time when more than 60 seconds have passed since the last
         * true result. For example, true at t, false at t+30s, true at t+61s. The caller holds the
         * counter map's lock.
         */
        public boolean sendAQuickAsyncBatch() {

            long quickDeliveryInterval = 60000L;
            long currentTime = System.currentTimeMillis();
            long nextQuickDeliveryTime = lastAsyncXMLDeliveryTime + quickDeliveryInterval;

            if (currentTime > nextQuickDeliveryTime) {

                lastAsyncXMLDeliveryTime = System.currentTimeMillis();

                return true;

            } else {

                return false;
            }
        }
    }


  /**
  * Thread to deliver error details to a webservice for logging and monitoring.
  */
    private class ErrorDeliverThread extends Thread {
        private final String errorLog_server_url;
        /**
         * Excludes each object's class property from the JSON output.
         */
        private JSONSerializer fireExtinguisherErr_serializer = new JSONSerializer().exclude("*.class");
        private HashMap<String,HashMap<String,String>> errorsToReport;


        ErrorDeliverThread(String logurl, HashMap<String,HashMap<String,String>> feErrors) {
            errorLog_server_url = logurl;
            errorsToReport = feErrors;
        }

        /**
         * POSTs the serialized errors as a form-encoded Log parameter, together with two fixed
         * flags. The response code is used only for logging, and a failure is logged without
         * requeueing the errors, so they are lost. The connection is disconnected in the finally
         * block in every case.
         */
        public void run() {

            Proxy proxy = Cache.getInstance().getProxy();
            HttpURLConnection conn = null;

            try {
                try {
                    log.log(Level.INFO, "SquidCache about to send FireExtinguisher errors to " + errorLog_server_url);

                    // The proxy is used only when one is configured and its type is not DIRECT.
                    if (proxy != null && (proxy.type() != Proxy.Type.DIRECT)) {
                        conn = (HttpURLConnection) new URL(errorLog_server_url).openConnection(proxy);
                    } else {
                        conn = (HttpURLConnection) new URL(errorLog_server_url).openConnection();
                    }

                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setInstanceFollowRedirects(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(10*1000);
                    conn.setReadTimeout(10*1000);
                    conn.setRequestProperty(ContentEntry.HEADER_CONNECTION, "close");
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty( ContentEntry.HEADER_CACHE_CONTROL, "max-age=0");

                    // deepSerialize walks into the nested maps, so every inner key and value
                    // appears in the JSON.
                    String err_serializedJson = fireExtinguisherErr_serializer.deepSerialize(errorsToReport);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("writeSplunk", "true");
                    params.put("writeMongo", "false");
                    params.put("Log", err_serializedJson);

                    String encodedParams = getUrlEncodedParams(params);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encodedParams);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();

                    // getResponseCode sends the request and reads the status; any code from 200 to
                    // 399 is logged as successful.
                    boolean successful = (conn.getResponseCode()>=200) && (conn.getResponseCode()<=399);

                    log.log(Level.FINE, "validate responseCode=" + conn.getResponseCode() + ", successful=" + successful);

                }
                catch (BindException e) {
                    // BindException is an IOException subclass, so it is caught first; it is
                    // rethrown to the outer handler, which logs it.
                    if (conn != null) conn.disconnect();
                    log.log(Level.WARNING, "Can't connect, ", e);
                    throw e;
                }
                catch (IOException e) {
                    log.log(Level.FINE, "Connection failed, giving up");
                    throw e;
                }
            }
            catch (IOException e) {
                log.log(Level.WARNING, "Failed to submit errors.", e);
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        }

        /**
         * Joins key=value pairs with &, with keys and values both URL-encoded as UTF-8, in HashMap
         * iteration order. For example, a key "a b" with value "c&d" becomes a+b=c%26d.
         */
        private String getUrlEncodedParams(Map<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for(String pairKey : params.keySet()) {
                // The first flag keeps a leading & off the result.
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(pairKey, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.get(pairKey), "UTF-8"));
            }
            return result.toString();
        }
    }
}
