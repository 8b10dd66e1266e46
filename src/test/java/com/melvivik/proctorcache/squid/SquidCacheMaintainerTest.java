/*
 * Checks the cache's background maintainer from two sides. First, sessions last touched at
 * different times are marked by how long they have been idle, and the oldest is removed. Second,
 * with the logger disabled, nothing is posted and no delivery errors are queued. Each test starts
 * the cache through CacheTestSupport and polls with await, since the maintainer runs on its own
 * schedule.
 */
package com.melvivik.proctorcache.squid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheTestSupport;
import com.melvivik.proctorcache.ClientSessionEntry;
import com.melvivik.proctorcache.Status;
import com.melvivik.proctorcache.basic.BasicClientSessionEntry;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class SquidCacheMaintainerTest {

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    /**
     * Creates a session whose last touch lies the given seconds in the past; 400 gives a touch
     * time 400000 ms before now. The cast holds only while putClientSession returns a
     * BasicClientSessionEntry.
     */
    private static ClientSessionEntry touchedSecondsAgo(Cache cache, String addr, long seconds) {
        BasicClientSessionEntry session = (BasicClientSessionEntry) cache.putClientSession(addr);
        session.setLastTouchTime(System.currentTimeMillis() - seconds * 1000L);
        return session;
    }

    @Test
    public void idleSessionsAreMarkedAndExpiredOnesDropped() throws Exception {
        Cache cache = CacheTestSupport.start(false);
        ClientSessionEntry active = touchedSecondsAgo(cache, "192.0.2.30", 10);
        ClientSessionEntry idle = touchedSecondsAgo(cache, "192.0.2.31", 400);
        ClientSessionEntry longIdle = touchedSecondsAgo(cache, "192.0.2.32", 2000);
        // 13*60*60 is 46800 seconds, far older than the other three; the entry isn't kept because
        // the test only waits for it to vanish.
        touchedSecondsAgo(cache, "192.0.2.33", 13 * 60 * 60);

        // the maintainer's next round, every 30 seconds
        CacheTestSupport.await("the expired session to be dropped", 40, () -> cache.getClientSession("192.0.2.33") == null);
        // Statuses are checked only after the expired session is gone, so a full maintenance round
        // has run over all four sessions.
        assertEquals(Status.OK, active.getStatus());
        assertEquals("Idle", idle.getStatusReason());
        assertEquals(Status.WARNING_LOW, idle.getStatus());
        assertEquals("Long Idle", longIdle.getStatusReason());
        assertEquals(Status.WARNING_MED, longIdle.getStatus());
    }

    @Test
    public void nothingIsDeliveredToLogUrlWhenTheLoggerIsDisabled() throws Exception {
        // requests is static and shared across tests, so it is cleared before start to see only
        // this run's traffic.
        CacheTestSupport.requests.clear();
        CacheTestSupport.start(false);
        // the maintainer's first round stores the metadata, then delivers the queued start-up record
        CacheTestSupport.await("the first round", 10, () -> new File("cache/metaData.xml").exists());
        // The metadata file only shows the round began; the pause gives the queued start-up record
        // time to be delivered before asserting no POST was made.
        Thread.sleep(2000);
        assertFalse(CacheTestSupport.requests.stream().anyMatch(request -> request.startsWith("POST ")));
        assertNull(((SquidCache) Cache.getInstance()).getErrorsFromFireExtinguisherQueue());
    }
}
