/*
 * Describes one cached content definition: an id, test and form names, a content URL, a shared
 * flag and a set of URLs, plus a response time that dates the entry and an optional max-age.
 * Entries are built from an id alone, from an access event, or from a DOM element such as one
 * produced by toXMLElement, so that constructor and toXMLElement form a save-and-reload pair over
 * the same attribute and element names. The URL set is guarded by locking on the map itself, and
 * getAge together with getFreshnessLifetime lets a caller judge whether the entry is stale.
 * Equality and hashing use only the id.
 */
package com.melvivik.proctorcache.basic;

import com.melvivik.proctorcache.AccessEvent;
import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.util.XmlObject;
import com.melvivik.proctorcache.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This implementation is initialized with AccessEvent and keeps track of the testId.
 * 
 */
public class BasicContentDefEntry implements ContentDefEntry, XmlObject {

    // 90 days in seconds
    private static final long DEFAULT_FRESHNESS_LIFETIME = 60L * 60L * 24L * 90L;

    private String id;

    private String testName;

    private String formName;

    private String contentUrl;

    private String sharedContent;

    /**
     * Each URL is both key and value, so the map acts as a set; every method that reads or changes
     * it after construction synchronizes on this map object.
     */
    private HashMap<String, String> urlMap = new HashMap<String, String>();

    /**
     * Epoch milliseconds, set at construction or read back from XML and refreshed by every addUrl
     * call; getAge measures from it.
     */
    private long responseTime;

    // if no max-age was defined use default freshness time
    private long maxAge;

    /**
     * constructor
     * 
     * @param id
     */
    public BasicContentDefEntry(String id) {
        this.id = id;
        // Leaves maxAge at 0, so getFreshnessLifetime uses the 90-day default until setMaxAge is
        // called.
        this.responseTime = System.currentTimeMillis();
    }

    /**
     * constructor from XML Element
     * 
     * @param xmlElement
     * @throws IOException
     */
    public BasicContentDefEntry(Element xmlElement) throws IOException {
        String elementName = null;
        if (xmlElement != null) {
            elementName = xmlElement.getTagName();
        }

        // The tag name is matched case-insensitively; a null element or any other tag ends in an
        // IOException naming the tag (null for a null element).
        if (elementName != null && elementName.equalsIgnoreCase(CONTENT_DEF_ENTRY_ELEMENT_NAME)) {
            this.id = XmlUtil.getAttributeAsString(ID_ATTRIBUTE_NAME, xmlElement);
            this.testName = XmlUtil.getAttributeAsString(TEST_NAME_ATTRIBUTE_NAME, xmlElement);
            // fall back to the alternate attribute name
            if (this.testName == null) {
                // The alternate names are only read here; toXMLElement writes the primary names,
                // so a reloaded entry is saved again under those.
                this.testName = XmlUtil.getAttributeAsString(DESC1_ATTRIBUTE_NAME, xmlElement);
            }
            this.formName = XmlUtil.getAttributeAsString(FORM_NAME_ATTRIBUTE_NAME, xmlElement);
            // fall back to the alternate attribute name
            if (this.formName == null) {
                this.formName = XmlUtil.getAttributeAsString(DESC2_ATTRIBUTE_NAME, xmlElement);
            }
            this.sharedContent = XmlUtil.getAttributeAsString(SHARED_ATTRIBUTE_NAME, xmlElement);
            this.contentUrl = XmlUtil.getAttributeAsString(CONTENT_URL_ATTRIBUTE_NAME, xmlElement);

            // Each URL child's text becomes a key, so duplicate texts collapse into one entry;
            // null list items are skipped.
            List<Element> urlElements = XmlUtil.getElements(URL_ELEMENT_NAME, xmlElement);
            if (urlElements != null && urlElements.size() > 0) {
                String url = null;
                for (int i = 0; i < urlElements.size(); i++) {
                    if (urlElements.get(i) != null) {
                        url = urlElements.get(i).getTextContent();
                        urlMap.put(url, url);
                    }
                }
            }
            // Restored from the saved value instead of the current time, so getAge keeps counting
            // from when the entry was first stamped.
            this.responseTime = XmlUtil.getAttributeAsLong(RESPONSE_TIME_ATTRIBUTE_NAME, xmlElement);
            this.maxAge = XmlUtil.getAttributeAsLong(MAX_AGE_ATTRIBUTE_NAME, xmlElement);
        } else {
            throw new IOException("xmlElement is wrong type: " + elementName);
        }
    }

    /**
     * constructor from an access event
     * 
     * @param accessEvent
     */
    public BasicContentDefEntry(AccessEvent accessEvent) {
        this.id = accessEvent.getTestFormId();
        this.testName = accessEvent.getTestName();
        this.formName = accessEvent.getFormName();
        // The request URL is stored as is, both as contentUrl and as the first member of the URL
        // set; setContentUrl is bypassed, so no trailing slash is added.
        this.contentUrl = accessEvent.getRequestURL().toString();
        this.urlMap.put(accessEvent.getRequestURL().toString(), accessEvent.getRequestURL().toString());
        this.responseTime = System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#addUrl(java.lang.String)
     */
    public void addUrl(String url) {
        // The check and the put take the lock separately, but a repeated put only rewrites the
        // same key, so the set never holds duplicates.
        if (!containsUrl(url)) {
            synchronized (urlMap) {
                urlMap.put(url, url);
            }
        }
        // Refreshed even when the URL was already present, so each call resets getAge to 0.
        this.responseTime = System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#containsUrl(java.lang.String)
     */
    public boolean containsUrl(String url) {
        synchronized (urlMap) {
            return urlMap.containsKey(url);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof ContentDefEntry) {
            return this.getId().equals(((ContentDefEntry) obj).getId());
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getAge()
     */
    public long getAge() {
        long now = System.currentTimeMillis();
        // Whole seconds since responseTime, truncated: 90,500 ms gives 90.
        return (now - responseTime) / 1000;
    }

    /**
     * @return the contentUrl
     */
    public String getContentUrl() {
        return contentUrl;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getFormName()
     */
    public String getFormName() {
        return formName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getFreshnessLifetime()
     */
    public long getFreshnessLifetime() {
        // A zero or negative maxAge counts as absent and yields 60·60·24·90 = 7,776,000 seconds; a
        // maxAge of 3600 returns 3600.
        if (maxAge > 0L) {
            return maxAge;
        } else {
            return DEFAULT_FRESHNESS_LIFETIME;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getId()
     */
    public String getId() {
        return id;
    }

    /**
     * @return the maxAge
     */
    public long getMaxAge() {
        return maxAge;
    }

    /**
     * @return the responseTime
     */
    public long getResponseTime() {
        return responseTime;
    }

    /**
     * @return the test name
     */
    public String getTestName() {
        return testName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getSharedContent()
     */
    public String getSharedContent() {
        return sharedContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#getUrlIterator()
     */
    public Iterator<String> getUrlIterator() {
        synchronized (urlMap) {
            // make a copy of urlMap
            HashMap<String, String> map = new HashMap<String, String>(urlMap);
            // return iterator on the copy
            return map.keySet().iterator();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#hashCode()
     */
    public int hashCode() {
        return this.getId().hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#removeUrl(java.lang.String)
     */
    public void removeUrl(String url) {
        // Unlike addUrl, removal leaves responseTime unchanged, so the entry's age is not reset.
        if (containsUrl(url)) {
            synchronized (urlMap) {
                urlMap.remove(url);
            }
        }
    }

    /**
     * @param contentUrl the contentUrl to set
     */
    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        // need trailing slash
        if (this.contentUrl != null && !this.contentUrl.endsWith("/")) {
            this.contentUrl += "/";
        }
    }

    /**
     * @param formName the formName to set
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }

    /**
     * @param maxAge the maxAge to set
     */
    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * @param testName the testName to set
     */
    public void setTestName(String testName) {
        this.testName = testName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#setSharedContent(java.lang.String)
     */
    public void setSharedContent(String sharedContent) {
        this.sharedContent = sharedContent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentDefEntry#toString()
     */
    public String toString() {
        return this.getClass().getSimpleName() + "[id=" + this.getId() + ", responseTime="
                + Cache.formatDate(this.getResponseTime(), Cache.RFC_1123_DATE_FORMAT) + ", testName=" + this.getTestName() + ", formName="
                + this.getFormName() + ", shared=" + this.getSharedContent() + "]";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.util.XmlObject#toXMLElement(org.w3c.dom.Document)
     */
    public Element toXMLElement(Document xmlDocument) throws IOException {
        // <ContentDefEntry id="id" testName="testName" formName="formName" contentUrl="contentUrl">
        // </ContentDefEntry>
        try {
            Element xmlElement = xmlDocument.createElement(CONTENT_DEF_ENTRY_ELEMENT_NAME);
            XmlUtil.setAttribute(id, ID_ATTRIBUTE_NAME, xmlElement);
            XmlUtil.setAttribute(testName, TEST_NAME_ATTRIBUTE_NAME, xmlElement);
            XmlUtil.setAttribute(sharedContent, SHARED_ATTRIBUTE_NAME, xmlElement);
            XmlUtil.setAttribute(formName, FORM_NAME_ATTRIBUTE_NAME, xmlElement);
            XmlUtil.setAttribute(contentUrl, CONTENT_URL_ATTRIBUTE_NAME, xmlElement);
            // URLs come from the copied iterator, so the set may change concurrently while
            // children are appended; their order follows HashMap iteration and has no defined
            // order.
            Iterator<String> contentIterator = getUrlIterator();
            while (contentIterator.hasNext()) {
                String url = contentIterator.next();
                Element urlElement = xmlDocument.createElement(URL_ELEMENT_NAME);
                xmlElement.appendChild(urlElement);
                Text urlText = xmlDocument.createTextNode(url);
                urlElement.appendChild(urlText);
            }
            // The XML constructor reads these two numeric attributes back with getAttributeAsLong,
            // restoring the entry's age and lifetime on reload.
            XmlUtil.setAttribute(responseTime, RESPONSE_TIME_ATTRIBUTE_NAME, xmlElement);
            XmlUtil.setAttribute(maxAge, MAX_AGE_ATTRIBUTE_NAME, xmlElement);
            return xmlElement;
        } catch (DOMException exception) {
            // DOM failures are rethrown as IOException with the original as cause, the same
            // checked exception the XML constructor throws.
            IOException ioe = new IOException("Unable to create XML Element.");
            ioe.initCause(exception);
            throw ioe;
        }
    }

}
