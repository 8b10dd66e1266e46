/*
 * Ties the cache's lifetime to the web application's. At context start, it reads optional settings
 * from a properties file, passes them to Cache.startup and keeps the resulting cache in a field.
 * At context end, it shuts that cache down.
 */
package com.melvivik.proctorcache.servlet;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
    private static Logger log = Logger.getLogger(ContextListener.class.getName());
    /**
     * This is a relative path, so it resolves against the JVM's current working directory.
     */
    public static final String PROCTORCACHE_CONF_FILE_NAME = "etc/proctorcache.properties";

    /**
     * Stays null if startup failed, so contextDestroyed then does nothing.
     */
    private Cache cache = null;

    public void contextDestroyed(ServletContextEvent event) {
        log.log(Level.INFO, "ContextListener.contextDestroyed(event=" + event + ")");
        if (cache != null) {
            cache.shutdown();
            // Clearing the field makes a repeated destroy call skip a second shutdown.
            cache = null;
        }
    }

    public void contextInitialized(ServletContextEvent event) {
        log.log(Level.INFO, "ContextListener.contextInitialized(event=" + event + ")");

        // load proctorcache.properties if present.
        Properties confProperties = new Properties();
        File confFile = new File(PROCTORCACHE_CONF_FILE_NAME);
        log.log(Level.INFO, "Using config file " + confFile.getAbsolutePath());
        // A missing file is not an error; an empty Properties object is passed on instead.
        if(confFile.isFile()) {
            BufferedInputStream propertiesStream = null;
            try {
                propertiesStream = new BufferedInputStream(new FileInputStream(confFile));
                confProperties.load(propertiesStream);

            } catch (IOException e) {
                // The read failure is only logged, and startup continues with whatever entries, if
                // any, were loaded before it.
                log.log(Level.WARNING, "Failed to read file " + confFile.getAbsolutePath(),e);
            } finally {
                if (propertiesStream != null) {
                    try { propertiesStream.close(); } catch(IOException e) {
                        log.log(Level.WARNING, "Failed to close file " + confFile.getAbsolutePath(),e);
                    }
                }
            }
        }
        try {
            cache = Cache.startup(confProperties);
        } catch(CacheException e) {
            // The failure is not rethrown, so the application still starts, without a cache.
            log.log(Level.SEVERE, "Failed to start cache.  This may cause further problems.", e);
        }
    }
}
