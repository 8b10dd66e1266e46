/*
 * Watches a directory of Squid access log files on a background thread, turning each log line into
 * an AccessEvent and passing it to registered listeners. Each sweep of run asks Squid to rotate
 * its logs through SquidCacheUtil, waits a second, and collects every file whose name starts with
 * the configured prefix. processAccessLogFiles then parses each line with createAccessEvent, fires
 * events for GET and POST requests from non-loopback clients, and deletes each file once it has
 * been read. startup and shutdown control the single runner thread through the volatile
 * keepRunning flag, and the listener list is shared between callers and that thread. The parsing
 * members are static, so createAccessEvent can also be used on its own.
 */
package com.melvivik.proctorcache.squid;

import com.melvivik.proctorcache.AccessEvent;
import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheListener;
import com.melvivik.proctorcache.CacheMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Monitors Squid access logs for events which occurred on 
 * the local proctorcache and fires events if desired. 
 * 
 *
 */
public class SquidCacheMonitor implements CacheMonitor, Runnable {
	
    ////////////////
    // Constants  //
    ////////////////
    
    private static Logger log = Logger.getLogger(SquidCacheMonitor.class.getName());
    
    /**
     * Notice hardcoded encoding here.
     */
    public static final String CHAR_ENCODING = "UTF-8";

    /**
     * Each field pattern ends in exactly one whitespace character, so fields must be separated by
     * single whitespace for the whole-line match to succeed.
     */
    private static final String accessRemoteAddrPattern = "([^\\s]+)\\s"; // match ip or dns hostname
    /**
     * The identity and user id fields are matched without a capture group, so they add nothing to
     * the group numbering.
     */
    private static final String accessIdentityPattern = "[^\\s]+\\s";
    private static final String accessUserIdPattern = "[^\\s]+\\s";
    /**
     * The bracketed text, without its brackets, becomes group 2 and must fit ACCESS_DATE_FORMAT,
     * for example 10/Oct/2000:13:55:36 -0700.
     */
    private static final String accessDatePattern = "\\[([^\\]]+)\\]\\s"; // include brackets "[x]"
    /**
     * Quoted fields exclude the quote character, so a value containing a quote makes the whole
     * line fail to match and be rejected with a ParseException.
     */
    private static final String accessRequestPattern = "\"([^\"]+)\"\\s";  // for access.log
    private static final String accessResponseCodePattern = "([^\\s]+)\\s";
    private static final String accessContentLengthPattern = "([^\\s]+)\\s";
    private static final String accessRefererPattern = "\"([^\"]+)\"\\s";
    private static final String accessUserAgentPattern = "\"([^\"]+)\"\\s";
    
    // Pearson testnav headers
    private static final String accessTNStatusPattern = "\"([^\"]+)\"\\s";
    
    // Cache headers
    private static final String accessCacheStatusPattern = "([^:]+):(.*)";
    
    // Custom log variables
    private static final String accessTestFormIdPattern = "\"([^\"]+)\"\\s";
    private static final String accessTestNamePattern = "\"([^\"]+)\"\\s";
    private static final String accessFormNamePattern = "\"([^\"]+)\"\\s";
    
    // Amazon ALB headers
    private static final String accessTestFormIdFromAmazonHeaderPattern = "\"([^\"]+)\"\\s";
    private static final String accessTestNameFromAmazonHeaderPattern = "\"([^\"]+)\"\\s";
    private static final String accessFormNameFromAmazonHeaderPattern = "\"([^\"]+)\"\\s";

    
    // Capture groups: 1 remote address, 2 date, 3 request line, 4 response code, 5 content length,
    // 6 referer, 7 user agent, 8 TN status, 9-11 test form id / test name / form name,
    // 12-14 test form id / test name / form name from the Amazon headers, 15 cache status, 16 cache hierarchy
    public static final Pattern ACCESS_LOG_PATTERN = Pattern.compile(accessRemoteAddrPattern + accessIdentityPattern + accessUserIdPattern + accessDatePattern + accessRequestPattern + accessResponseCodePattern + accessContentLengthPattern + accessRefererPattern + accessUserAgentPattern + 
    		accessTNStatusPattern + accessTestFormIdPattern + accessTestNamePattern + accessFormNamePattern + 
    		accessTestFormIdFromAmazonHeaderPattern + accessTestNameFromAmazonHeaderPattern + accessFormNameFromAmazonHeaderPattern + 
    		accessCacheStatusPattern);
    public static final Pattern ACCESS_REQUEST_PATTERN = Pattern.compile("\\s");
    
    /**
     * Unfortunately static unless you synchronize the method that uses it.
     */
    public static final SimpleDateFormat ACCESS_DATE_FORMAT =  new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z");


    ////////////////////////
    // Instance Variables //
    ////////////////////////
    
    private long PROCESSING_INTERVAL = 30000; // in millis.
 
    /**
     * Not checked at construction; a missing directory just yields no files on each sweep.
     */
    private File logsDir;

    // The least significant part of the filename (after the rightmost '/') in the logsDir of the file which is considered the 'current'
    // access log.  Any file that starts with this string should be harvested.
    private String accessLogFilenamePrefix;     
    
    /**
     * Read by the runner thread in fireAccessEvent and changed by addCacheListener and
     * removeCacheListener; equals decides whether two listeners are the same.
     */
    private final ArrayList<CacheListener> listenerList = new ArrayList<CacheListener>();
    /**
     * Non-null from startup until shutdown clears it; startup uses it to avoid creating a second
     * thread.
     */
    private Thread runnerThread = null;
    /**
     * Volatile so a false written by shutdown, or by run after repeated failures, is seen by the
     * loop test in run.
     */
    private volatile boolean keepRunning = false;
        

    ////////////////////////////////
    ////////   Constructors   //////
    ////////////////////////////////
        
    static {
        // Each parsed date carries its own offset through the Z pattern letter, so the parsed
        // instant does not depend on this zone; GMT fixes the zone used for any formatting.
        ACCESS_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Stores the directory and prefix only; nothing is read until startup is called.
     */
    public SquidCacheMonitor(String logsDirName, String accessLogFilenamePrefix) {
        logsDir = new File(logsDirName);
        this.accessLogFilenamePrefix = accessLogFilenamePrefix;
    }


    ///////////////////////////////////
    //////   Instance Methods   ///////
    ///////////////////////////////////

  
    public void addCacheListener(CacheListener listener) {
        // A listener already present is not added again, so each listener receives each event
        // once.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }            
    }

  
    /**
     * Throws ParseException when the line does not match ACCESS_LOG_PATTERN or when its date, URL,
     * response code or content length cannot be parsed. A '-' in an optional field becomes null,
     * and the two header triples are applied only when all three of their values are present.
     */
    public static AccessEvent createAccessEvent(String logEntry) throws ParseException, UnsupportedEncodingException {
        AccessEvent accessEvent = new AccessEvent();
        
        log.log(Level.INFO, "Processing logEntry:  " + logEntry);
    	
    	
        Matcher logMatcher = ACCESS_LOG_PATTERN.matcher(logEntry);
        // matches requires the entire line to fit the pattern, not just a prefix of it.
        boolean matches = logMatcher.matches();

        if (!matches) {
            throw new ParseException("Log entry format mismatch: " + logEntry, 0);
        }
        else {
            // A single '-' among groups 9 to 11 marks the whole custom triple as absent, so a
            // partial triple is never copied into the event.
            boolean missingPearsonProctorCacheGroupHeader = ((logMatcher.group(9).equalsIgnoreCase("-")) || (logMatcher.group(10).equalsIgnoreCase("-")) || (logMatcher.group(11).equalsIgnoreCase("-")));
            // The Amazon triple in groups 12 to 14 is judged the same way.
            boolean missingAmazonProctorCacheGroupHeader = ((logMatcher.group(12).equalsIgnoreCase("-")) || (logMatcher.group(13).equalsIgnoreCase("-")) || (logMatcher.group(14).equalsIgnoreCase("-")));
        	
            // client ip or dns name
        	accessEvent.setRemoteAddr(logMatcher.group(1));
        	
        	// date
        	String dateString = logMatcher.group(2);
            // The parsed Date is stored as milliseconds since the epoch.
            accessEvent.setDate(ACCESS_DATE_FORMAT.parse(dateString).getTime());
            
            // request
            String[] request = ACCESS_REQUEST_PATTERN.split(logMatcher.group(3));
            accessEvent.setRequestMethod(request[0]);
            // A request line with one token raises ArrayIndexOutOfBoundsException, and a target
            // that is not an absolute URL raises MalformedURLException; both become ParseException
            // so callers handle a single failure type.
            try {
                accessEvent.setRequestURL(new URL(request[1]));
            }
            catch (MalformedURLException | ArrayIndexOutOfBoundsException e) {
                throw new ParseException(e.getMessage(), 0);
            }
            
            // response code
            try {
                String responseCodeString = logMatcher.group(4);
                accessEvent.setResponseCode(Integer.parseInt(responseCodeString));
            }
            catch (NumberFormatException e) {
                throw new ParseException(e.getMessage(), 0);
            }
            
            // content length
            try {
                String contentLengthString = logMatcher.group(5);
                // A '-' content length is stored as 0: '-' gives 0, while '512' gives 512.
                if (contentLengthString.equalsIgnoreCase("-"))
                	accessEvent.setContentLength(0);
                else
                	accessEvent.setContentLength(Integer.parseInt(contentLengthString));
            }
            catch (NumberFormatException e) {
                throw new ParseException(e.getMessage(), 0);
            }
            
            // referer (null means not provided by user-agent in access.log file)
            String refererString = logMatcher.group(6);
            if (refererString.equalsIgnoreCase("-"))
            	accessEvent.setReferer(null);
            else
            	accessEvent.setReferer(refererString);
            
            // user agent (null means not provided by user-agent in access.log file)
            String userAgentString = logMatcher.group(7);
            if (userAgentString.equalsIgnoreCase("-"))
            	accessEvent.setUserAgent(null);
            else
            	accessEvent.setUserAgent(userAgentString);
            
            // tnStatus (null means not provided by user-agent in access.log file)
            String tnStatusString = logMatcher.group(8);
            log.log(Level.FINE, "createAccessEvent clientIpAddr=" + accessEvent.getRemoteAddr() + ", tnStatusString=" + tnStatusString);
            if (tnStatusString.equalsIgnoreCase("-"))
            	accessEvent.setTNStatus(null);
            else
            	accessEvent.setTNStatus(tnStatusString);
            
            
            // Custom values are set first, so when both triples are present the Amazon block below
            // overwrites them; when neither is complete, the test form id, test name and form name
            // are left unset.
            if (!missingPearsonProctorCacheGroupHeader)
            {
                // form id (null means not provided by user-agent in access.log file)
                String testFormIdString = logMatcher.group(9);
                if (testFormIdString.equalsIgnoreCase("-"))
                	accessEvent.setTestFormId(null);
                else
                	accessEvent.setTestFormId(testFormIdString);
                
                // test name (null means not provided by user-agent in access.log file)
                String testNameString = logMatcher.group(10);
                if (testNameString.equalsIgnoreCase("-"))
                	accessEvent.setTestName(null);
                else {
                	// Values that match the Base64 shape are decoded and read as UTF-8 text;
                	// others are stored as written.
                	if (isBase64Encoded(testNameString)) 
                		accessEvent.setTestName(new String(Base64.decodeBase64(testNameString), SquidCacheMonitor.CHAR_ENCODING));
                	else
                		accessEvent.setTestName(testNameString);               		
                }
                
                // form name (null means not provided by user-agent in access.log file)
                String formNameString = logMatcher.group(11);
                if (formNameString.equalsIgnoreCase("-"))
                	accessEvent.setFormName(null);
                else {
                	if (isBase64Encoded(formNameString)) 
                		accessEvent.setFormName(new String(Base64.decodeBase64(formNameString), SquidCacheMonitor.CHAR_ENCODING));
                	else
                		accessEvent.setFormName(formNameString);
                }
            }
            
            // Runs after the custom block, so its values take precedence when both triples are
            // present.
            if (!missingAmazonProctorCacheGroupHeader)
            {
                // form id (null means not provided by user-agent in access.log file)
                String testFormIdString = logMatcher.group(12);
                if (testFormIdString.equalsIgnoreCase("-"))
                	accessEvent.setTestFormId(null);
                else
                	accessEvent.setTestFormId(testFormIdString);
                
                // test name (null means not provided by user-agent in access.log file)
                String testNameString = logMatcher.group(13);
                if (testNameString.equalsIgnoreCase("-"))
                	accessEvent.setTestName(null);
                else if (isBase64Encoded(testNameString)) {
                	accessEvent.setTestName(new String(Base64.decodeBase64(testNameString), SquidCacheMonitor.CHAR_ENCODING));
                }
                else {
                	accessEvent.setTestName(testNameString);
                }
                
                // form name (null means not provided by user-agent in access.log file)
                String formNameString = logMatcher.group(14);
                if (formNameString.equalsIgnoreCase("-"))
                	accessEvent.setFormName(null);
                else if (isBase64Encoded(formNameString)) {
                	accessEvent.setFormName(new String(Base64.decodeBase64(formNameString), SquidCacheMonitor.CHAR_ENCODING));
                }
                else {
                	accessEvent.setFormName(formNameString);
                }
            }
            
            // Group 15 is everything before the first colon in the last field and group 16
            // everything after it; 'TCP_HIT:HIER_NONE' gives TCP_HIT and HIER_NONE.
            accessEvent.setCacheStatus(logMatcher.group(15));
            // Trimmed because (.*) keeps any trailing whitespace from the line.
            accessEvent.setCacheHierarchy(logMatcher.group(16).trim());
 
            log.log(Level.INFO, "createAccessEvent for log entry =" + logEntry); 
            
        }

        return accessEvent;
        
    }
    
    
    /**
     * Accepts only a non-empty string whose length is a multiple of four, made of letters, digits,
     * '+' and '/', with at most two '=' at the end; 'abc=' matches, while 'ab=' and the empty
     * string do not.
     */
    private static boolean isBase64Encoded(String inputString) {
    	String regex = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
    	Pattern base64Pattern = Pattern.compile(regex);
        Matcher base64Matcher = base64Pattern.matcher(inputString);
        return base64Matcher.matches();
    }


    /**
     * Calls listeners in registration order on the calling thread, here the runner thread; a
     * runtime exception from a listener leaves processAccessLogFiles and reaches the outer catch
     * in run.
     */
    private void fireAccessEvent(AccessEvent event) {
        Iterator<CacheListener> listenerIterator = listenerList.iterator();
        while (listenerIterator.hasNext()) {
            listenerIterator.next().cacheAccessed(event);
        }
    }

  
    /**
     * A line that fails to parse is logged and skipped without stopping its file. An IOException
     * while reading leaves the current file and any later ones in place and propagates to run.
     */
    private void processAccessLogFiles(ArrayList<File> accessLogFiles) throws IOException {
        log.log(Level.FINE, "processAccessLogFiles(logFiles.size()=" + accessLogFiles.size() + ")");
    
        Iterator<File> accessLogIterator = accessLogFiles.iterator();
        while (accessLogIterator.hasNext()) {
            File currentAccessLog = accessLogIterator.next();
            log.log(Level.FINE, "processAccessLogFiles processing " + currentAccessLog.getName());
               
            BufferedReader accessLogReader = null;
            try {
                            
                // FileReader decodes with the platform default charset, not CHAR_ENCODING.
                accessLogReader = new BufferedReader(new FileReader(currentAccessLog));
                String logEntry = accessLogReader.readLine();
                
                while (logEntry != null) {
                                            
                    try {
                        // throws ParseException
                        AccessEvent event = createAccessEvent(logEntry);
                        
                        // Only GET and POST, in any letter case, can produce an event; other
                        // methods such as PURGE are skipped.
                        if ((event != null) && ((event.getRequestMethod().equalsIgnoreCase("GET")) || (event.getRequestMethod().equalsIgnoreCase("POST")))) {
                        	InetAddress remoteAddr = null;
                        	try {
                        		// A host name may trigger a DNS lookup here, while an address
                        		// literal is parsed directly.
                        		remoteAddr = InetAddress.getByName(event.getRemoteAddr());
                        	} catch (UnknownHostException e) {
                        		log.log(Level.WARNING, "Unable to loopback check remote address.", e);
                        		// An unresolvable address leaves remoteAddr null, which suppresses
                        		// the event below.
                        		remoteAddr = null;
                        	}
                        	// Don't fire an event if the access request has come from the local server. 
                        	if ((remoteAddr != null) && (!remoteAddr.isLoopbackAddress()))
                        		fireAccessEvent(event);
                        }
                        
                    } catch (ParseException e) {
                        log.log(Level.WARNING, "logEntry=" + logEntry);
                    	log.log(Level.WARNING, "Failed to create access event", e);
                    }
                    
                    logEntry = accessLogReader.readLine();

                }
                                
            } finally {
                // Closing in finally releases the file handle even when reading throws.
                if (accessLogReader != null) {
                    accessLogReader.close();
                }
            }

            // Deletion happens only after the whole file was read; a failed delete is logged at
            // FINE and the file still carries the prefix, so the next sweep reads it again.
            boolean success = currentAccessLog.delete();
            log.log(Level.FINE, "processAccessLogFiles deleted " + currentAccessLog.getName() + " (" + success + ")");
            

        }
    }
  

    /**
     * Removes the first element equal to listener; an unknown listener is ignored.
     */
    public void removeCacheListener(CacheListener listener) {
        if (listenerList.contains(listener)) {
            listenerList.remove(listener);
        }
    }


    /**
     * Sweeps until keepRunning is false, aiming to start one sweep every PROCESSING_INTERVAL
     * milliseconds.
     */
    public void run() {
        int consecutiveErrors = 0;
            
        try {
        
            while (keepRunning) {
                log.log(Level.INFO, "SquidCacheMonitor sweeping directory " + logsDir.getAbsolutePath());
                // The deadline is taken before rotation and processing, so their time counts
                // toward the interval: a sweep that takes 5000 ms then sleeps 25000 ms.
                long nextScanTime = System.currentTimeMillis() + PROCESSING_INTERVAL;

                // Flush buffers and rotate the log files.
                SquidCacheUtil.rotateLogs(((SquidCache)Cache.getInstance()).getSquidHomeDir(), Cache.getInstance().getCacheServiceName());
                // Pause for one second after rotating.
                try { Thread.sleep(1000); } catch (InterruptedException e) { log.log(Level.WARNING, "SquidCacheMonitor sweep interrupted.", e); }
        	
                // listFiles returns null when the directory is missing or unreadable; the loop
                // guard below then collects nothing.
                File[] logsDirContents = logsDir.listFiles();
                ArrayList<File> accessLogFiles = new ArrayList<File>();
            
                for (int i = 0; logsDirContents != null && i < logsDirContents.length; i++) {
                    // Prefix matching takes every file that starts with the prefix; for prefix
                    // access.log, both access.log and access.log.0 are collected.
                    if (logsDirContents[i].isFile() && logsDirContents[i].getName().startsWith(accessLogFilenamePrefix)) {
                        accessLogFiles.add(logsDirContents[i]);
                    }
                }
                
                try {
                    // With no files the error count is left as it was; only a successful
                    // processing pass resets it.
                    if (accessLogFiles.size() > 0) {
                        processAccessLogFiles(accessLogFiles);
                        consecutiveErrors = 0;
                    }
                } catch (IOException e) {
                    log.log(Level.WARNING, "processLogFiles failure.  A small number of these may be tolerable.", e);
                    consecutiveErrors++;
                	// Ten failing sweeps in a row stop the loop after the current sleep;
                	// runnerThread is not cleared, so startup does nothing until shutdown has been
                	// called.
                	if (consecutiveErrors >= 10) {
                    	keepRunning = false;
         			    log.log(Level.SEVERE, "SquidCacheMonitor halting! consecutiveErrors=" + consecutiveErrors, e);
                	}
                }


                // Keeps at least one second between sweeps even after an overrun; a sweep that
                // took 40000 ms still sleeps 1000 ms.
                long sleepTime = Math.max(1000, nextScanTime - System.currentTimeMillis());

                try {
                    // shutdown interrupts this sleep so the loop test sees keepRunning false
                    // without waiting out the interval.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {

                }
            }
            
                 
        } catch (Exception e) {
            // Any other exception, such as a runtime failure from a listener or during rotation,
            // ends the runner thread.
            log.log(Level.SEVERE, "SquidCacheMonitor crashing!", e);
        }
        
        
        log.log(Level.INFO, "SquidCacheMonitor shut down");
     
    }


    /**
     * Synchronized with shutdown so only one runner is created; keepRunning is set before start so
     * the first loop test passes.
     */
    public synchronized void startup() {
        log.log(Level.INFO, "Starting SquidCacheMonitor on directory " + logsDir.getAbsolutePath());     

        if (runnerThread == null) {
            keepRunning = true;
            runnerThread = new Thread(this, "SquidCacheMonitor-Runner");
            // A daemon thread does not keep the JVM alive on its own.
            runnerThread.setDaemon(true);
            runnerThread.start();
        }
  
    }


    public synchronized void shutdown() {
        log.log(Level.INFO, "Shutting down SquidCacheMonitor on directory " + logsDir.getAbsolutePath());
    
        if (runnerThread != null) {
            keepRunning = false;
            // An interrupt during the pause after rotation only logs a warning and the sweep
            // continues, so the runner may finish its following sleep before it exits.
            runnerThread.interrupt();
            // Clearing the reference lets a later startup create a new runner.
            runnerThread = null;
        }
    }
  
}
