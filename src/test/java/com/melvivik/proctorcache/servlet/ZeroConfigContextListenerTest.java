/*
 * Checks that the context listener announces the cache over multicast DNS on the httpPort from the
 * settings file, by browsing for the service type with a separate JmDNS instance on the loopback
 * address.
 */
package com.melvivik.proctorcache.servlet;

import static org.junit.Assert.assertTrue;

import com.melvivik.proctorcache.CacheTestSupport;

import java.net.InetAddress;
import java.util.Arrays;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

public class ZeroConfigContextListenerTest {

    @Test
    public void broadcastsTheServiceOnHttpPort() throws Exception {
        CacheTestSupport.settings(false); // httpPort=18080
        ZeroConfigContextListener listener = new ZeroConfigContextListener();
        listener.contextInitialized(null);
        JmDNS browser = JmDNS.create(InetAddress.getLoopbackAddress(), "browser");
        try {
            // Waits up to 6000 ms for answers; the finally block closes the browser and stops the
            // listener, even when the assertion fails.
            ServiceInfo[] found = browser.list("_proctorcache._tcp.local.", 6000);
            assertTrue(Arrays.stream(found).anyMatch(service -> service.getPort() == 18080));
        } finally {
            browser.close();
            listener.contextDestroyed(null);
        }
    }
}
