/*
 * Runs the loader against the test server, which acts as both proxy and origin, and checks how
 * each waiting entry ends. A body whose MD5 matches its header ends OK, while an MD5 mismatch or a
 * 404 ends CRITICAL with the reason. With the logger on, the mismatch must reach logURL. Unloading
 * an entry must send a PURGE.
 */
package com.melvivik.proctorcache.squid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheTestSupport;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;

import org.junit.Rule;
import org.junit.Test;

public class ContentLoadingTest {

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    /**
     * Links the URL to form F400 and sets the entry waiting, the state the loader picks up; F400
     * must be put before this is called.
     */
    private static ContentEntry waiting(Cache cache, String url) throws Exception {
        ContentEntry entry = cache.putContent(url, "F400");
        cache.getContentDef("F400").addUrl(url);
        entry.setStatus(Status.WARNING_LOW, "Waiting...");
        return entry;
    }

    @Test
    public void entriesAreLoadedThroughTheProxyAndCheckedAgainstTheirMd5() throws Exception {
        String good = CacheTestSupport.serve("/load/good.xml", "<good/>", CacheTestSupport.md5("<good/>"));
        // The bad entry's header carries the MD5 of other text, so its check fails; missing is
        // never served, so the server answers it with 404.
        String bad = CacheTestSupport.serve("/load/bad.xml", "<bad/>", CacheTestSupport.md5("<corrupted/>"));
        String missing = CacheTestSupport.url("/load/missing.xml");
        // The logger is on, so queued errors are posted to /Logs, where the server records each
        // form's Log field.
        Cache cache = CacheTestSupport.start(true);
        cache.putContentDef("F400").setTestName("Reading");
        ContentEntry goodEntry = waiting(cache, good);
        ContentEntry badEntry = waiting(cache, bad);
        ContentEntry missingEntry = waiting(cache, missing);

        // the loader runs on the maintainer's next round, every 30 seconds
        CacheTestSupport.await("the entries to be loaded", 40, () -> missingEntry.getStatus() == Status.CRITICAL
                && badEntry.getStatus() == Status.CRITICAL && goodEntry.getStatus() == Status.OK);
        assertEquals("MD5 Mismatch", badEntry.getStatusReason());
        assertEquals("Failed to load content", missingEntry.getStatusReason());
        assertTrue(CacheTestSupport.requests.contains("GET " + good));

        // queued errors go to logURL every 2 minutes
        CacheTestSupport.await("the mismatch to reach logURL", 200, () -> CacheTestSupport.logs.stream()
                .anyMatch(log -> log.contains("\"errorType\":\"MD5 Mismatch\"") && log.contains("\"url\":\"" + bad + "\"")));
    }

    @Test
    public void unloadSendsAPurgeToTheProxy() throws Exception {
        String url = CacheTestSupport.serve("/load/purged.xml", "<purged/>", null);
        Cache cache = CacheTestSupport.start(false);
        // A null form id puts an entry that belongs to no form.
        ContentEntry entry = cache.putContent(url, null);
        entry.unload();
        // Unloading must send a PURGE for the URL and leave the reason Not Loaded.
        assertTrue(CacheTestSupport.requests.contains("PURGE " + url));
        assertEquals("Not Loaded", entry.getStatusReason());
    }
}
