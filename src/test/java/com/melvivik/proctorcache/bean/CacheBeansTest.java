/*
 * Drives the beans behind the proctor's pages against a live cache. Their effects are checked
 * through entry states, cache lookups, the metadata and settings files, and the PURGE requests the
 * test server records. Each test starts on a settled cache, so entries put in afterward keep the
 * status the test gives them while the test runs. The refresh, reload and purge beans take form
 * ids as a comma list or an array. The tests expect the id undef to reach content put with no
 * form.
 */
package com.melvivik.proctorcache.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheTestSupport;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;
import com.melvivik.proctorcache.util.ProctorCacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The beans behind the proctor's pages, on the live cache.
 */
public class CacheBeansTest {
    private Cache cache;

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    @Before
    public void start() throws Exception {
        // Waits past the loader's first sweep; anything set waiting after it is not loaded until
        // the next round, 30 seconds later.
        cache = CacheTestSupport.startSettled();
    }

    /** Puts an entry in the given form (null: no form) with the given status. */
    private ContentEntry entry(String formId, String path, Status status, String reason) throws IOException {
        String url = CacheTestSupport.url(path);
        // These paths are never served, so the server records only the PURGE requests the beans
        // send for them, and it answers those with 200.
        ContentEntry entry = cache.putContent(url, formId);
        if (formId != null) {
            cache.putContentDef(formId).addUrl(url);
        }
        entry.setStatus(status, reason);
        return entry;
    }

    private static boolean purged(ContentEntry entry) {
        // The requests list is static and shared by every test, so each test uses its own paths to
        // keep one test's PURGE from counting in another.
        return CacheTestSupport.requests.contains("PURGE " + entry.getURL());
    }

    private static void assertWaiting(ContentEntry entry) {
        // The state a reset entry must be in: a low warning with the reason Waiting..., and
        // flagged to force expiry.
        assertEquals(Status.WARNING_LOW, entry.getStatus());
        assertEquals("Waiting...", entry.getStatusReason());
        assertTrue(entry.isForceExpire());
    }

    @Test
    public void refreshLeavesOkContentAloneAndReloadsTheRest() throws Exception {
        ContentEntry ok = entry("R1", "/refresh/ok.xml", Status.OK, null);
        ContentEntry critical = entry("R1", "/refresh/critical.xml", Status.CRITICAL, "MD5 Mismatch");
        ContentEntry loading = entry("R1", "/refresh/loading.xml", Status.WARNING_MED, "Loading...");
        ContentEntry undefined = entry(null, "/refresh/undef.xml", Status.CRITICAL, "Failed to load content");
        ContentDefRefreshBean refresher = new ContentDefRefreshBean();
        refresher.setContentDefIdsColl("R1,undef");
        // Refresh goes by status. The OK entry is left as it is, and every other entry is set
        // waiting. Only the CRITICAL entry gets a PURGE; the WARNING_MED Loading... entry is reset
        // without one.
        refresher.refresh();

        assertEquals(Status.OK, ok.getStatus());
        assertFalse(purged(ok));
        assertWaiting(critical);
        assertTrue(purged(critical));
        assertWaiting(loading);
        assertFalse(purged(loading));
        assertWaiting(undefined);
    }

    @Test
    public void reloadResetsAllContentOfTheForms() throws Exception {
        ContentEntry ok = entry("R2", "/reload/ok.xml", Status.OK, null);
        ContentEntry undefined = entry(null, "/reload/undef.xml", Status.OK, null);
        ContentDefReloadBean reloader = new ContentDefReloadBean();
        reloader.setContentDefIds(new String[] { "R2", "undef" });
        // Unlike refresh, reload resets and purges every entry of the named forms whatever its
        // status, OK ones included.
        reloader.reload();

        assertWaiting(ok);
        assertTrue(purged(ok));
        assertWaiting(undefined);
        assertTrue(purged(undefined));
    }

    @Test
    public void formPurgeRemovesTheFormsWithTheirContent() throws Exception {
        ContentEntry a = entry("D1", "/purge/a.xml", Status.OK, null);
        ContentEntry undefined = entry(null, "/purge/undef.xml", Status.OK, null);
        ContentEntry other = entry("D2", "/purge/other.xml", Status.OK, null);
        ContentDefPurgeBean purger = new ContentDefPurgeBean();
        purger.setContentDefIdsColl("D1,undef");
        // The tests expect D1 and its entry to be removed and purged, the formless entry to be
        // removed through undef, and D2's entry to stay.
        purger.purge();

        assertNull(cache.getContentDef("D1"));
        assertNull(cache.getContent(a.getURL()));
        assertTrue(purged(a));
        assertNull(cache.getContent(undefined.getURL()));
        assertNotNull(cache.getContent(other.getURL()));
        // After the purge, the metadata file must not name D1 as a quoted attribute value.
        assertFalse(new String(Files.readAllBytes(Paths.get("cache/metaData.xml")), "UTF-8").contains("\"D1\""));
    }

    @Test
    public void contentPurgeThatEmptiesItsFormRemovesTheForm() throws Exception {
        ContentEntry a = entry("C1", "/content/a.xml", Status.OK, null);
        ContentEntry b = entry("C1", "/content/b.xml", Status.OK, null);
        ContentPurgeBean purger = new ContentPurgeBean();
        purger.setContentDefId("C1");
        purger.setContentUrlsColl(a.getURL());
        // Removing a's URL drops its entry and its link from C1, but the form remains while b
        // still belongs to it.
        purger.purge();
        assertNull(cache.getContent(a.getURL()));
        assertTrue(purged(a));
        assertFalse(cache.getContentDef("C1").containsUrl(a.getURL()));

        purger.setContentUrlsColl(b.getURL());
        // This purge takes C1's last URL, and the test expects the emptied form to be removed.
        purger.purge();
        assertNull(cache.getContentDef("C1"));
    }

    @Test
    public void contentReloadResetsTheChosenContent() throws Exception {
        ContentEntry a = entry("C2", "/content/reload.xml", Status.OK, null);
        ContentEntry b = entry("C2", "/content/kept.xml", Status.OK, null);
        ContentReloadBean reloader = new ContentReloadBean();
        reloader.setContentUrlsColl(a.getURL());
        // Only the listed URL is reset and purged; the form's other entry stays OK.
        reloader.reload();
        assertWaiting(a);
        assertTrue(purged(a));
        assertEquals(Status.OK, b.getStatus());
    }

    @Test
    public void sessionPurgeRemovesTheChosenSessions() throws Exception {
        cache.putClientSession("192.0.2.50");
        cache.putClientSession("192.0.2.51");
        cache.putClientSession("192.0.2.52");
        ClientSessionPurgeBean purger = new ClientSessionPurgeBean();
        purger.setClientSessionAddrsColl("192.0.2.50,192.0.2.51");
        // Sessions are keyed by client address, and purging two of the three leaves only the
        // third.
        purger.purge();
        assertEquals(1, cache.getClientSessionKeys().size());
        assertNotNull(cache.getClientSession("192.0.2.52"));
    }

    @Test
    public void aResetPasswordIsWrittenToTheSettingsAndAnEmptyOneFallsBackToTheDefault() throws Exception {
        // resetPass rewrites etc/proctorcache.properties. The new password replaces proctorPwd,
        // other settings such as cacheLogsDir are kept, and the running cache reports the new
        // password.
        assertTrue(new SettingsValidateBean().resetPass("s3cret"));
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("etc/proctorcache.properties")) {
            settings.load(in);
        }
        assertEquals("s3cret", settings.getProperty("proctorPwd"));
        assertEquals("squid/logs", settings.getProperty("cacheLogsDir"));
        assertEquals("s3cret", cache.getProctorPwd());

        // After an empty password, the cache reports the default from ProctorCacheUtil.
        new SettingsValidateBean().resetPass("");
        assertEquals(ProctorCacheUtil.getDefaultProctorPasswd(), cache.getProctorPwd());

        // settings that can't be read: the reset fails, and says so
        File settingsFile = new File("etc/proctorcache.properties");
        settingsFile.delete();
        // A directory in the settings file's place makes reading it fail, so resetPass must return
        // false and leave the cache's password as it was. The finally block deletes the directory
        // so that later tests can write settings again.
        settingsFile.mkdir();
        try {
            assertFalse(new SettingsValidateBean().resetPass("other"));
        } finally {
            settingsFile.delete();
        }
        assertEquals(ProctorCacheUtil.getDefaultProctorPasswd(), cache.getProctorPwd());
    }
}
