/*
 * Tracks one client session keyed by the client's address: the constructor stamps the start and
 * last-touch times, and each touch call refreshes the last-touch time and merges data from a
 * semicolon-separated header and a content definition into a string property map. getAge reports
 * whole seconds since the last touch, so a caller can compare it with getFreshnessLifetime to
 * judge an idle session. Equality and hashing both use only the client address, so two entries for
 * the same address behave as the same map key or set member, whatever their status or properties.
 */
package com.melvivik.proctorcache.basic;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ClientSessionEntry;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.Status;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicClientSessionEntry implements ClientSessionEntry {

    private static Logger log = Logger.getLogger(BasicClientSessionEntry.class.getName());

    private String clientIpAddr;

    private String clientName;

    /**
     * Both times are epoch milliseconds from System.currentTimeMillis; only lastTouchTime changes
     * afterwards, through touch or setLastTouchTime.
     */
    private long sessionStartTime;

    private long lastTouchTime;

    /**
     * Filled by touch and setClientProperty; a later value for the same name replaces the earlier
     * one.
     */
    private HashMap<String, String> clientProperties = new HashMap<String, String>();

    private Status status = Status.WARNING_HIGH;

    private String statusReason = "Unknown";

    public BasicClientSessionEntry(String clientIpAddr) {
        this.clientIpAddr = clientIpAddr;
        this.sessionStartTime = System.currentTimeMillis();
        this.lastTouchTime = sessionStartTime;
        // Goes through setStatus(Status), which passes a null reason, so a new entry reports OK
        // with a null reason rather than the field defaults above.
        setStatus(Status.OK);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof ClientSessionEntry) {
            // Any ClientSessionEntry implementation with the same address counts as equal, which
            // keeps this consistent with hashCode.
            return this.getClientAddr().equals(((ClientSessionEntry) obj).getClientAddr());
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getAge()
     */
    public long getAge() {
        long now = System.currentTimeMillis();
        // Integer division truncates to whole seconds, e.g. 2,999 ms since the last touch gives 2;
        // a lastTouchTime set ahead of now through setLastTouchTime yields a negative age.
        return (now - lastTouchTime) / 1000;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getClientAddr()
     */
    public String getClientAddr() {
        return clientIpAddr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getClientName()
     */
    public String getClientName() {
        return clientName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getClientProperty(java.lang.String)
     */
    public String getClientProperty(String propertyName) {
        return clientProperties.get(propertyName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getFreshnessLifetime()
     */
    public long getFreshnessLifetime() {
        // default to 12 hours
        return SECONDS_IDLE_MAX;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getLastTouchTime()
     */
    public long getLastTouchTime() {
        return lastTouchTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getSessionStartTime()
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getStatus()
     */
    public Status getStatus() {
        return status;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#getStatusReason()
     */
    public String getStatusReason() {
        return statusReason;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#hashCode()
     */
    public int hashCode() {
        return this.getClientAddr().hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#setClientName(java.lang.String)
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#setClientProperty(java.lang.String, java.lang.String)
     */
    public void setClientProperty(String propertyName, String propertyValue) {
        this.clientProperties.put(propertyName, propertyValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#setLastTouchTime(long)
     */
    public void setLastTouchTime(long lastTouchTime) {
        // Replaces the time touch would stamp and so changes what getAge reports; nothing keeps it
        // at or after the session start.
        this.lastTouchTime = lastTouchTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#setStatus(com.melvivik.proctorcache.Status)
     */
    public void setStatus(Status status) {
        setStatus(status, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#setStatus(com.melvivik.proctorcache.Status, java.lang.String)
     */
    public void setStatus(Status status, String statusReason) {
            this.status = status;
        this.statusReason = statusReason;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#toString()
     */
    public String toString() {
        return this.getClass().getSimpleName() + "[clientIpAddr=" + this.getClientAddr() + ", status=" + this.getStatus().toString()
                + ", lastTouchTime=" + Cache.formatDate(this.getLastTouchTime(), Cache.RFC_1123_DATE_FORMAT) + "]";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ClientSessionEntry#touch(java.lang.String, com.melvivik.proctorcache.ContentDefEntry)
     */
    public void touch(String tnStatusHeader, ContentDefEntry contentDef) {
        log.log(Level.FINE, "touch clientIpAddr=" + clientIpAddr + ", tnStatusHeader=" + tnStatusHeader + ", contentDef=" + contentDef);
        // Stamped before parsing, so the session counts as touched even when neither the header
        // nor the content definition adds a property.
        this.lastTouchTime = System.currentTimeMillis();

        // add name value pairs to client properties
        if (tnStatusHeader != null) {
            // A header such as "a=1; b = 2;c" stores a→1 and b→2, with names and values trimmed;
            // "c" is skipped because it has no '='.
            String[] nameValuePairs = tnStatusHeader.split(";");
            if (nameValuePairs != null) {
                for (int i = 0; i < nameValuePairs.length; i++) {
                    // Only the first '=' splits a pair, so "k=x=y" stores k→"x=y"; a pair that
                    // begins with '=' is skipped.
                    int equalsIndex = nameValuePairs[i].indexOf('=');
                    if (equalsIndex > 0) {
                        String name = nameValuePairs[i].substring(0, equalsIndex).trim();
                        String value = nameValuePairs[i].substring(equalsIndex + 1).trim();
                        setClientProperty(name, value);
                    }
                }
            }
        }

        // add formId to client properties
        if (contentDef != null) {
            // The definition id is recorded unless the id is "testnav.engine" or the shared flag
            // is exactly "true"; a qualifying touch replaces any stored id, while a skipped one
            // leaves it in place.
            if (!contentDef.getId().equals("testnav.engine")) {
                if (contentDef.getSharedContent() == null || !contentDef.getSharedContent().equals("true")) {
                    setClientProperty(SESSION_PROPERTY_CONTENT_DEF_ID, contentDef.getId());
                }
            }
        }
    }
}
