/*
 * Checks that a form and its content survive a shutdown and restart. The first run stores a form
 * with its names and one URL, and shutdown must write cache/metaData.xml. The second start must
 * bring back the names and the entry, and the entry must then be fetched with a GET through the
 * test server, which acts as proxy.
 */
package com.melvivik.proctorcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class CacheStartupTest {

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    @Test
    public void formsAndTheirContentComeBackAfterARestartAndAreLoaded() throws Exception {
        // The header carries the body's true MD5, so the check passes and the entry can end OK
        // once loaded.
        String url = CacheTestSupport.serve("/startup/item1.xml", "<item/>", CacheTestSupport.md5("<item/>"));
        Cache cache = CacheTestSupport.start(false);
        ContentDefEntry form = cache.putContentDef("F100");
        form.setTestName("Grade 5 Math");
        form.setFormName("Form A");
        cache.putContent(url, "F100");
        form.addUrl(url);
        // The rule's before() deleted the metadata file, so its presence here shows that shutdown
        // wrote it.
        cache.shutdown();
        assertTrue(new File("cache/metaData.xml").isFile());

        cache = CacheTestSupport.start(false);
        form = cache.getContentDef("F100");
        assertEquals("Grade 5 Math", form.getTestName());
        assertEquals("Form A", form.getFormName());
        ContentEntry entry = cache.getContent(url);
        assertNotNull(entry);
        // each entry comes back waiting to be loaded: the loader fetches it through the proxy
        CacheTestSupport.await("the entry to be loaded", 20, () -> entry.getStatus() == Status.OK);
        assertTrue(CacheTestSupport.requests.contains("GET " + url));
    }
}
