/*
 * Feeds form manifests to the preload and import beans as fake POSTs and checks the forms and
 * entries left in the cache. A manifest is a testNavCache document. Its form element carries the
 * id, test name, title and a contentUrl base, and its cacheElement urls are relative to that base.
 * The tests expect each form to end up holding exactly those URLs joined to the base. The tests
 * cover four ways a manifest can arrive, appending versus replacing, rejected input, the queue,
 * and an export, purge and import round trip.
 */
package com.melvivik.proctorcache.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.CacheTestSupport;
import com.melvivik.proctorcache.ContentDefEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class PreloadBeanTest {
    private Cache cache;
    /**
     * The base URL given to every manifest's form, on the test server; each entry's URL is this
     * base plus a relative cacheElement url.
     */
    private String contentUrl;

    @Rule
    public CacheTestSupport support = new CacheTestSupport();

    @Before
    public void start() throws Exception {
        cache = CacheTestSupport.startSettled();
        contentUrl = CacheTestSupport.url("/pre/");
    }

    /**
     * formAttributes is pasted raw into the form tag and the urls are not escaped, so both must
     * already be valid XML attribute text, such as id="P1".
     */
    private String manifest(String formAttributes, String... urls) {
        StringBuilder manifest = new StringBuilder("<testNavCache><form testName=\"Science\" title=\"Form B\" contentUrl=\""
                + contentUrl + "\" " + formAttributes + ">");
        for (String url : urls) {
            manifest.append("<cacheElement url=\"").append(url).append("\"/>");
        }
        return manifest.append("</form></testNavCache>").toString();
    }

    private static HttpServletRequest raw(String manifest) throws IOException {
        return CacheTestSupport.post("text/xml", manifest.getBytes("UTF-8"));
    }

    /**
     * Builds a zip holding one entry, which is the shape the application/zip body takes.
     */
    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutput = new ZipOutputStream(zip)) {
            zipOutput.putNextEntry(new ZipEntry(name));
            zipOutput.write(content);
        }
        return zip.toByteArray();
    }

    /**
     * Checks the form's names, that each expected URL has an entry, and that the form's URL set
     * equals the expected set. Extra or missing links both fail, and order does not matter.
     */
    private void assertForm(String id, String... urls) {
        ContentDefEntry form = cache.getContentDef(id);
        assertEquals("Science", form.getTestName());
        assertEquals("Form B", form.getFormName());
        Set<String> expected = new HashSet<String>();
        for (String url : urls) {
            expected.add(contentUrl + url);
            assertNotNull(cache.getContent(contentUrl + url));
        }
        Set<String> formUrls = new HashSet<String>();
        form.getUrlIterator().forEachRemaining(formUrls::add);
        assertEquals(expected, formUrls);
    }

    @Test
    public void takesTheManifestRawAsXmlZippedAndAsAMultipartPart() throws Exception {
        String boundary = "----manifest";
        // One part named xml, with a file name, closed by the boundary plus two trailing dashes;
        // multipart parts are separated by CRLF line ends.
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"xml\"; filename=\"m.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + manifest("id=\"P4\"", "items/d.xml") + "\r\n--" + boundary + "--\r\n";
        // Raw XML, an url-encoded xml field, a zip, and a multipart part; each carries its own
        // form id, so the four results can be told apart.
        HttpServletRequest[] requests = {
            raw(manifest("id=\"P1\"", "items/a.xml")),
            CacheTestSupport.post("application/x-www-form-urlencoded",
                    ("xml=" + URLEncoder.encode(manifest("id=\"P2\"", "items/b.xml"), "UTF-8")).getBytes("UTF-8")),
            CacheTestSupport.post("application/zip", zip("m.xml", manifest("id=\"P3\"", "items/c.xml").getBytes("UTF-8"))),
            CacheTestSupport.post("multipart/form-data; boundary=" + boundary, multipart.getBytes("UTF-8")),
        };
        for (HttpServletRequest request : requests) {
            new PreloadBean().loadIntoCache(request);
        }
        assertForm("P1", "items/a.xml");
        assertForm("P2", "items/b.xml");
        assertForm("P3", "items/c.xml");
        assertForm("P4", "items/d.xml");
        // Preloaded entries start out waiting to be loaded.
        assertEquals("Waiting...", cache.getContent(contentUrl + "items/a.xml").getStatusReason());
    }

    @Test
    public void appendAddsToTheFormAndOtherwiseItsContentIsReplaced() throws Exception {
        new PreloadBean().loadIntoCache(raw(manifest("id=\"P5\"", "a.xml", "b.xml")));
        // With append="true" the form keeps a.xml and b.xml and gains c.xml.
        new PreloadBean().loadIntoCache(raw(manifest("id=\"P5\" append=\"true\"", "c.xml")));
        assertForm("P5", "a.xml", "b.xml", "c.xml");

        // Without append the load replaces the form's content, so a.xml's entry must be removed
        // and purged from the proxy.
        new PreloadBean().loadIntoCache(raw(manifest("id=\"P5\"", "d.xml")));
        assertForm("P5", "d.xml");
        assertNull(cache.getContent(contentUrl + "a.xml"));
        assertTrue(CacheTestSupport.requests.contains("PURGE " + contentUrl + "a.xml"));
    }

    @Test
    public void aCacheElementWithoutUrlOrAnEmptyRequestFails() throws Exception {
        // A cacheElement without a url makes the whole load fail with IOException, and no P6 form
        // may be left behind; an empty body fails too.
        assertThrows(IOException.class, () -> new PreloadBean().loadIntoCache(
                raw("<testNavCache><form id=\"P6\"><cacheElement/></form></testNavCache>")));
        assertFalse(cache.getContentDefKeys().contains("P6"));
        assertThrows(IOException.class, () -> new PreloadBean().loadIntoCache(raw("")));
    }

    @Test
    public void aQueuedManifestReachesTheCache() throws Exception {
        // The queued manifest is applied after the call returns, so the test polls for the form
        // and its URL.
        new PreloadBean().queueXMLrequest(raw(manifest("id=\"Q1\"", "q.xml")));
        CacheTestSupport.await("the queued manifest", 10, () -> cache.getContentDef("Q1") != null
                && cache.getContentDef("Q1").containsUrl(contentUrl + "q.xml"));
    }

    @Test
    public void anExportImportedAfterItsFormsWerePurgedBringsThemBack() throws Exception {
        // shared="true" must survive the round trip and come back as a getSharedContent() of
        // "true".
        new PreloadBean().loadIntoCache(raw(manifest("id=\"X1\" shared=\"true\"", "exp/a.xml", "exp/sub/b.xml")));
        ContentDefExportBean exporter = new ContentDefExportBean();
        exporter.setContentDefIds(new String[] { "X1" });
        byte[] export = exporter.export();

        // The export must be a zip holding only the manifest. Its contentUrl becomes exp/, the
        // folder both URLs share, and each url is relative to it, so sub/b.xml keeps its
        // subfolder.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export));
        assertEquals(ContentDefImportBean.MANIFEST_FILE_NAME, zip.getNextEntry().getName());
        String manifest = new String(zip.readAllBytes(), "UTF-8");
        assertTrue(manifest.contains("contentUrl=\"" + contentUrl + "exp/\""));
        assertTrue(manifest.contains("url=\"sub/b.xml\""));
        assertNull(zip.getNextEntry());

        ContentDefPurgeBean purger = new ContentDefPurgeBean();
        purger.setContentDefIdsColl("X1");
        purger.purge();
        assertNull(cache.getContentDef("X1"));

        // The import rebuilds the purged form from the zip alone, and its entries come back
        // waiting.
        new ContentDefImportBean().loadIntoCache(CacheTestSupport.post("application/zip", export));
        assertForm("X1", "exp/a.xml", "exp/sub/b.xml");
        assertEquals("true", cache.getContentDef("X1").getSharedContent());
        assertEquals("Waiting...", cache.getContent(contentUrl + "exp/sub/b.xml").getStatusReason());
    }
}
