/*
 * Turns a preload manifest posted over HTTP into cache entries. getManifestXml takes the manifest
 * either from the "xml" part of a multipart form or from the raw body, which may carry an "xml="
 * prefix and URL encoding. If the bytes form a zip archive, it unzips them, then parses the result
 * into a DOM document. loadIntoCache walks each form element, creating or resetting one content
 * definition per form id and registering each cache element's URL as a content entry marked for
 * download, then persists the cache metadata. queueXMLrequest instead hands the parsed document to
 * the cache to be processed later.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;
import com.melvivik.proctorcache.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreloadBean {
    private static Logger log = Logger.getLogger(PreloadBean.class.getName());

    private Document getManifestXml(HttpServletRequest request)
        throws IOException
    {
        // allow upload through http multipart post or as raw data, zip or xml plain text, sent by http post.
        log.log(Level.INFO, "getManifestXml() contentLength=" + request.getContentLength());
        log.log(Level.INFO, "getManifestXml() contentType=" + request.getContentType());

        byte[] manifestXml = null;
        // Multipart requests take the manifest from the first form field named "xml" and ignore
        // later ones and all other fields; any other request is read whole from its input stream.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        log.log(Level.INFO, "getZipContents isMultipart=" + isMultipart);
        if (isMultipart) {
            DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
            // Set the size threshold, above which content will be stored on disk.
            fileItemFactory.setSizeThreshold(10 * 1024 * 1024);

            ServletFileUpload uploadHandler = new ServletFileUpload(fileItemFactory);
            List<FileItem> itemList = null;
            try {
                itemList = uploadHandler.parseRequest(request);
                for (int i=0; i<itemList.size(); i++) {
                    if ("xml".equals(itemList.get(i).getFieldName())) {
                        manifestXml = itemList.get(i).get();
                        break;
                    }
                }
                if (manifestXml == null) {
                    IOException ioe = new IOException("Preload request xml part not found.");
                    log.log(Level.WARNING, "", ioe);
                    throw ioe;
                }
            } catch(Exception e) {
                IOException ioe = new IOException("Multipart request could not be parsed.");
                ioe.initCause(e);
                log.log(Level.WARNING, "", ioe);
                throw ioe;
            }
        } else {
            BufferedInputStream requestInput = null;
            try {
                requestInput = new BufferedInputStream(request.getInputStream());
                // read post input into manifestXml bytes.  it might be zip formatted.
                // the data may be posted with or without the 'xml=' param name.
                ByteArrayOutputStream requestOutput = new ByteArrayOutputStream();
                int bytesRead;
                byte[] buffer = new byte[4096];
                boolean firstBuffer = true;
                boolean encoded = false;
                while ((bytesRead = requestInput.read(buffer, 0, buffer.length)) != -1) {
                    // The "xml=" prefix is looked for only in the first chunk read, and only in
                    // its first four bytes; the match ignores case, so "XML=" is stripped too.
                    if (firstBuffer) {
                        firstBuffer = false;
                        if (bytesRead >= 4 &&
                            new String(buffer, 0, 4).equalsIgnoreCase("xml="))
                        {
                            log.log(Level.INFO, "trimming request param name. first4=" + new String(buffer, 0, 4));
                            encoded = true;
                            requestOutput.write(buffer, 4, bytesRead-4);
                            continue;
                        }
                        log.log(Level.INFO, "no request param name. first4=" + new String(buffer, 0, 4));
                    }
                    requestOutput.write(buffer, 0, bytesRead);
                }
                requestOutput.flush();
                // A prefixed body is URL-decoded as a whole in Cache.CHAR_ENCODING, so
                // "%3Cform%2F%3E" becomes "<form/>" and each "+" becomes a space; an unprefixed
                // body is kept byte for byte.
                if (encoded) {
                    manifestXml = URLDecoder.decode(
                        new String(requestOutput.toByteArray()), Cache.CHAR_ENCODING
                        ).getBytes(Cache.CHAR_ENCODING);
                } else {
                    manifestXml = requestOutput.toByteArray();
                }
            } finally {
                if (requestInput != null)
                    requestInput.close();
            }
        }
        log.log(Level.INFO, "manifestXml.length()=" + manifestXml.length +
            ", first256=" + new String(manifestXml, 0, Math.min(256, manifestXml.length)));

        // An empty body, multipart or raw, fails here before any zip or XML parsing is tried.
        if (manifestXml.length <= 0)
            throw new IOException("Empty request");

        // test if xml file is a zip archive
        ZipInputStream zipInput = null;
        try {
            zipInput = new ZipInputStream(new ByteArrayInputStream(manifestXml));
            // Plain XML does not start with a zip entry header, so getNextEntry returns null or
            // throws, and in both cases the bytes are left as they were.
            ZipEntry zipEntry = zipInput.getNextEntry();
            log.log(Level.INFO, "zipEntry=" + zipEntry);
            // A directory as the first entry also leaves the bytes untouched, and only the first
            // entry is read, so further files in the archive are ignored.
            if (zipEntry != null && !zipEntry.isDirectory()) {
                // first entry was a file, therefore we assume this is a zip archive.
                // read the unzipped content of the first file and treat as manifest xml.
                ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
                int bytesRead;
                byte[] buffer = new byte[4096];
                while ((bytesRead = zipInput.read(buffer, 0, buffer.length)) != -1) {
                    zipOutput.write(buffer, 0, bytesRead);
                }
                zipOutput.flush();
                manifestXml = zipOutput.toByteArray();
            }
        } catch (Exception e) {
            log.log(Level.INFO, "xml is not zip formatted", e);
        }

        log.log(Level.INFO, "final manifestXml.length()=" + manifestXml.length +
            ", first256=" + new String(manifestXml, 0, Math.min(256, manifestXml.length)));

        // The bytes, unzipped or not, are decoded as characters in Cache.CHAR_ENCODING before
        // parsing.
        return XmlUtil.readXMLDocument(
            new InputStreamReader(new ByteArrayInputStream(manifestXml), Cache.CHAR_ENCODING));
    }

    /**
     * Parses the manifest and loads it at once; a parse failure propagates as IOException before
     * the cache is touched.
     */
    public void loadIntoCache(HttpServletRequest request)
        throws IOException
    {
        Document manifestXml = getManifestXml(request);
        loadIntoCache(manifestXml);
    }

    public void loadIntoCache(Document manifestXml)
        throws IOException
    {
        // Form elements are looked up under the document root; a null or empty result skips
        // straight to storing metadata.
        List<Element> formElements =
            XmlUtil.getElements(
                ContentDefImportBean.FORM_ELEMENT_NAME,
                manifestXml.getDocumentElement()
            );
        if (formElements != null && formElements.size() > 0) {
            for (int i=0; i<formElements.size(); i++) {
                if (formElements.get(i) != null) {
                    processForm(formElements.get(i));
                }
            }
        }
        // Metadata is stored once, after all forms. A failure here is only logged, so entries
        // already put into the cache stay and the caller sees no error, whereas an IOException
        // from a form propagates and skips both this step and the remaining forms.
        try {
            Cache.getInstance().storeMetaData();
        } catch(IOException e) {
            log.log(Level.WARNING, "Failed to store meta content",e);
        }
    }

    private String getContentEntryFullAbsoluteURL(Element cacheElement, String contentURL)
        throws IOException
    {
        String urlString =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.URL_ATTRIBUTE_NAME, cacheElement
            );
        if (urlString == null || urlString.trim().length() <= 0) {
            urlString = cacheElement.getTextContent();
        }
        // Blank text content is rejected as well, though the message names only the attribute.
        if (urlString == null || urlString.trim().length() <= 0) {
            IOException ioe = new IOException("cacheElement missing required '" +
                    ContentDefImportBean.URL_ATTRIBUTE_NAME + "' attribute."
                );
            log.log(Level.WARNING, "", ioe);
            throw ioe;
        }

        String contentEntryUrl;
        if (contentURL == null || contentURL.length() == 0) {
            contentEntryUrl = urlString;
        } else {
            contentEntryUrl = contentURL;
            if (!contentURL.endsWith("/") && !urlString.startsWith("/"))
                contentEntryUrl += "/";
            contentEntryUrl += urlString;
        }
        return contentEntryUrl;
    }

    /**
     * Puts the URL into the cache under the definition id, or null when there is no definition. It
     * then marks the returned entry expired with loader-waiting status, so it is downloaded again
     * even if it was already present. The definition records the entry's own URL.
     */
    private void processCacheEntry(String contentEntryUrl, ContentDefEntry contentDef)
        throws IOException
    {
        log.log(Level.FINE, "Preloading contentEntryUrl=" + contentEntryUrl);
        // ensure content entry is loaded.
        String contentDefinitionId = (contentDef==null ? null : contentDef.getId());
        ContentEntry contentEntry = Cache.getInstance().putContent(
                contentEntryUrl,
                contentDefinitionId
            );
        // force content download.
        contentEntry.setForceExpire(true);
        contentEntry.setStatus(Status.WARNING_LOW, ContentEntry.STATUS_LOADER_WAITING);
        if (contentDef != null) {
            contentDef.addUrl(contentEntry.getURL());
        }
    }

    private void processForm(Element formElement)
        throws IOException
    {
        // create the content def if it does not exist yet, otherwise clear its
        // content entries unless appending, then add the form's content entries to it.

        String formId =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.FORM_ID_ATTRIBUTE_NAME, formElement
            );

        String testName =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.TEST_NAME_ATTRIBUTE_NAME, formElement
            );

        String formName =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.FORM_NAME_ATTRIBUTE_NAME, formElement
            );

        String contentUrl =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.CONTENT_URL_ATTRIBUTE_NAME, formElement
            );

        String appendToForm =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.APPEND_ATTRIBUTE_NAME, formElement
            );

        String sharedForm =
            XmlUtil.getAttributeAsString(
                ContentDefImportBean.SHARED_ATTRIBUTE_NAME, formElement
            );

        List<Element> cacheElements =
            XmlUtil.getElements(
                ContentDefImportBean.CACHE_ELEMENT_NAME,
                formElement
            );
        // All URLs are resolved before the cache changes, so a cache element without a URL throws
        // here and leaves an existing definition's entries as they were.
        Vector<String> absoluteURLs = null;
        if (cacheElements != null && cacheElements.size() > 0) {
            absoluteURLs = new Vector<String>();
            for (int i=0; i<cacheElements.size(); i++) {
                if (cacheElements.get(i) != null) {
                    absoluteURLs.add(
                        getContentEntryFullAbsoluteURL(cacheElements.get(i), contentUrl));
                }
            }
        }

        // Without a form id, no definition is created or cleared, and the entries are cached with
        // no definition id.
        ContentDefEntry contentDef = null;
        if (formId != null && formId.length() > 0) {
            log.log(Level.FINE, "Preloading contentDefEntry=" + formId);
            contentDef = Cache.getInstance().getContentDef(formId);
            if (contentDef == null) {
                contentDef = Cache.getInstance().putContentDef(formId);
            } else {
                // Only a missing append attribute or exactly "false" replaces the old entries; any
                // other value, such as "true" or "False", appends to them.
                if (appendToForm == null || appendToForm.equals("false")) {
                    // unload each content entry of this content def and remove it from the cache and the content def.
                    for (ContentEntry contentEntry : Cache.getInstance().getContentValues(contentDef)) {
                        contentEntry.unload();
                        Cache.getInstance().removeContent(contentEntry.getURL());
                        contentDef.removeUrl(contentEntry.getURL());
                    }
                }
            }
            contentDef.setTestName(testName);
            contentDef.setFormName(formName);
            // The form's contentUrl is not kept on the definition, because it has already been
            // joined into each entry URL.
            contentDef.setContentUrl("");
            if (appendToForm == null) {
                appendToForm = "false";
            }
            // The shared flag falls back to the append value after that value has been defaulted.
            // With neither attribute it is "false", and with append="true" alone it is "true".
            if (sharedForm == null) {
                sharedForm = appendToForm;
            }
            contentDef.setSharedContent(sharedForm);
        }

        // Entries are added in document order, each with the same definition, which may be null.
        if (absoluteURLs != null && absoluteURLs.size() > 0) {
            Iterator<String> urlIterator = absoluteURLs.iterator();
            String anAbsoluteURL;
            while (urlIterator.hasNext()) {
                anAbsoluteURL = urlIterator.next();

                processCacheEntry(anAbsoluteURL, contentDef);
            }
        }
    }

    /**
     * Parses the manifest now but leaves loading to the cache: the document goes to putXMLContent,
     * and when sendQuickManifestXML returns true the preload processing is ensured to be running.
     * Parse and store failures are logged and rethrown.
     */
    public void queueXMLrequest(HttpServletRequest request)
        throws IOException
    {
        try {
            Document manifestXml = getManifestXml(request);
            Cache.getInstance().putXMLContent(manifestXml);
            if (Cache.getInstance().sendQuickManifestXML()) {
                Cache.getInstance().ensurePreloadXMLRunning();
                log.log(Level.INFO, "submitting XMLrequest right away.");
            }
        } catch(IOException e) {
            log.log(Level.WARNING, "Failed to store xml content",e);
            throw e;
        }
    }
}
