package com.melvivik.proctorcache.servlet;

import com.melvivik.testnav.tools.zeroconfig.ZeroConfigBroadcaster;
import com.melvivik.testnav.tools.zeroconfig.ZeroConfigServiceType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Listens for the container starting and shutting down. When the context is initialized, the
 * ZeroConfig broadcast is started. When the context is destroyed, the ZeroConfig broadcast is
 * stopped.
 */
public class ZeroConfigContextListener implements ServletContextListener {
    private static final Logger log = Logger.getLogger(ZeroConfigContextListener.class.getName());
    public static final String HTTP_PORT_PROPERTY = "httpPort";

    ZeroConfigBroadcaster zeroConf;

    /**
     * When the context is initialized, the ZeroConfig broadcast is started.
     *
     * @param sce the event notification
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Any failure, including a missing or non-numeric port, is logged and swallowed, so the
        // webapp still starts without a broadcast.
        try {
            int port = getPort();
            log.info(String.format("Starting ZeroConfig broadcast on port %s...", port));
            zeroConf = new ZeroConfigBroadcaster(ZeroConfigServiceType.PROCTOR_CACHE);
            zeroConf.start(port);
            log.info("ZeroConfig broadcast started.");
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "ZeroConfig service could not be started", e);
        }
    }

    /**
     * When the context is destroyed, the ZeroConfig broadcast is stopped.
     *
     * @param sce the event notification
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Null when the port lookup or construction failed; set but possibly not started when
        // start() threw.
        if (zeroConf != null) {
            zeroConf.stop();
            log.info("ZeroConfig broadcast stopped.");
        }
    }

    /**
     * Gets the HTTP port.
     *
     * @return The HTTP port.
     * @throws IOException
     */
    int getPort() throws IOException {
        Properties proctorCacheProperties = getProctorCacheProperties();
        // Missing key throws MissingResourceException, caught in contextInitialized.
        if (!proctorCacheProperties.containsKey(HTTP_PORT_PROPERTY)) {
            String message = String.format("The value of %s could not be found in proctor cache properties", HTTP_PORT_PROPERTY);
            throw new MissingResourceException(message, getClass().getName(), HTTP_PORT_PROPERTY);
        }
        // A non-numeric value throws NumberFormatException, also caught in contextInitialized.
        return Integer.parseInt(proctorCacheProperties.getProperty(HTTP_PORT_PROPERTY));
    }

    /**
     * Gets the proctor cache properties.
     *
     * @return The properties.
     * @throws IOException
     */
    Properties getProctorCacheProperties() throws IOException {
        // When the file exists it is used alone; a file without httpPort fails even if a system
        // property such as -DhttpPort=8080 is set.
        File proctorCachePropertiesFile = new File(ContextListener.PROCTORCACHE_CONF_FILE_NAME);
        if (proctorCachePropertiesFile.exists()) {
            log.info(String.format("using proctorcache.properties file from %s for ZeroConfig properties", ContextListener.PROCTORCACHE_CONF_FILE_NAME));
            Properties proctorCacheProperties = new Properties();
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(proctorCachePropertiesFile))) {
                proctorCacheProperties.load(in);
            }
            return proctorCacheProperties;
        }

        log.info("Using system properties for ZeroConfig properties");
        // Returns the live System properties object, so this works only when httpPort was set as a
        // system property.
        return System.getProperties();
    }
}
