/*
 * Writes a rotated Squid access log in the proctorcache logformat before starting the cache, then
 * treats the log's deletion as the sign it was consumed. It checks what the lines produced: client
 * sessions carrying properties from the status field, cached content, and form definitions with
 * test and form names. It also checks that a loopback client yields nothing and that malformed
 * lines don't stop later ones from counting. A last test checks that a squid executable printing
 * more than a pipe holds doesn't stop the log from being read.
 */
package com.melvivik.proctorcache.squid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheTestSupport;
import com.melvivik.proctorcache.ClientSessionEntry;
import com.melvivik.proctorcache.ContentDefEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;

public class SquidCacheMonitorTest {

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    /** A line as Squid writes it in the proctorcache logformat (addresses here are never contacted). */
    private static String line(String client, String url, String tnStatus, String formId, String testName, String formName) {
        // After the request come status, size, referer and user agent, then the four quoted values
        // passed in (client properties, form id, test name, form name), three empty fields and the
        // Squid result code.
        return client + " - - [10/Dec/2026:15:16:07 +0000] \"GET " + url + " HTTP/1.1\" 200 266 \"-\" \"TestNav/8\" \""
                + tnStatus + "\" \"" + formId + "\" \"" + testName + "\" \"" + formName + "\" \"-\" \"-\" \"-\" TCP_MISS:HIER_DIRECT\n";
    }

    @Test
    public void theRotatedLogMakesSessionsContentAndFormsAndIsDeleted() throws Exception {
        String item = CacheTestSupport.url("/log/item1.xml");
        // The wait below depends on this exact rotated-log file being removed once read.
        File rotated = new File("squid/logs/access.log.0");
        CacheTestSupport.settings(false);
        try (Writer log = new FileWriter(rotated)) {
            log.write(line("127.0.0.1", CacheTestSupport.url("/log/local.xml"), "-", "F301", "-", "-"));
            // "Grade 5 Math" and "Form A" in Base64
            log.write(line("192.0.2.10", item, "os.name=Linux;java.version=17", "F300", "R3JhZGUgNSBNYXRo", "Rm9ybSBB"));
            // Fits no field layout and must be skipped without ending the read.
            log.write("not a line of Squid's\n");
            // a request field with no URL in it
            log.write("192.0.2.12 - - [10/Dec/2026:15:16:07 +0000] \"-\" 400 0 \"-\" \"-\" \"-\" \"-\" \"-\" \"-\" \"-\" \"-\" \"-\" NONE:HIER_NONE\n");
            log.write(line("192.0.2.11", CacheTestSupport.url("/log/shared.css"), "-", "-", "-", "-"));
        }
        Cache cache = CacheTestSupport.start(false);
        // Deletion is the only completion signal, so every assertion after this runs on a fully
        // read log.
        CacheTestSupport.await("the log to be read", 20, () -> !rotated.exists());

        ClientSessionEntry session = cache.getClientSession("192.0.2.10");
        assertEquals("Linux", session.getClientProperty(ClientSessionEntry.SESSION_PROPERTY_OS_NAME));
        assertEquals("17", session.getClientProperty(ClientSessionEntry.SESSION_PROPERTY_JAVA_VERSION));
        // Content is looked up by the full URL from url(), the same string written into the line.
        assertNotNull(cache.getContent(item));
        ContentDefEntry form = cache.getContentDef("F300");
        assertEquals("Grade 5 Math", form.getTestName());
        assertEquals("Form A", form.getFormName());
        assertTrue(form.containsUrl(item));
        // A form created moments ago must still be fresh, so its age is below its lifetime.
        assertTrue(form.getAge() < form.getFreshnessLifetime());

        // the loopback line fires nothing; the line after the malformed ones still counts
        assertNull(cache.getClientSession("127.0.0.1"));
        // F301 appears only on the loopback line, showing that line adds no form either, not just
        // no session.
        assertNull(cache.getContentDef("F301"));
        // This client's line follows both malformed lines, so finding it proves reading continued
        // past them.
        assertNotNull(cache.getClientSession("192.0.2.11"));
        assertNotNull(cache.getContent(CacheTestSupport.url("/log/shared.css")));
    }

    @Test
    public void aRotateThatPrintsMoreThanAPipeHoldsDoesNotStopTheMonitor() throws Exception {
        File rotated = new File("squid/logs/access.log.0");
        // The script put here prints 200000 zero bytes; if that output were never drained the
        // process could block, and the log would not be read.
        File squid = new File("squid/sbin/squid");
        CacheTestSupport.settings(false);
        try (Writer log = new FileWriter(rotated)) {
            log.write(line("192.0.2.13", CacheTestSupport.url("/log/rotate.xml"), "-", "-", "-", "-"));
        }
        // squid/sbin may not exist in the working directory, so it is created before the script is
        // written.
        squid.getParentFile().mkdirs();
        try {
            try (Writer script = new FileWriter(squid)) {
                script.write("#!/bin/sh\nhead -c 200000 /dev/zero\n");
            }
            // Without the executable bit the script couldn't be launched at all, and the test
            // would not exercise the output case.
            squid.setExecutable(true);
            Cache cache = CacheTestSupport.start(false);
            CacheTestSupport.await("the log to be read", 20, () -> !rotated.exists());
            assertNotNull(cache.getClientSession("192.0.2.13"));
        } finally {
            // Removed in finally so later tests never run this script, even when an assertion
            // fails.
            squid.delete();
        }
    }
}
