/*
 * Base class for content entries that keeps the state every entry shares: size, last-modified
 * time, hit count, a status with a reason and an optional map of error parameters, and a
 * force-expire flag. The three setStatus overloads all end in the three-argument one, so the
 * shorter ones reset the reason and the map to null. toString relies on the subclass's getURL.
 */
package com.melvivik.proctorcache.basic;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ClientSessionEntry;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;

import java.util.HashMap;

public abstract class BasicContentEntry implements ContentEntry {

    protected static final int BUFFER_SIZE = 4096;

    protected int contentLength = 0;

    protected long lastModified = 0;

    protected int hitCount = 0;

    /**
     * New entries report WARNING_HIGH with reason "Unknown" until the first setStatus call
     * replaces both.
     */
    protected Status status = Status.WARNING_HIGH;

    protected String statusReason = "Unknown";

    protected boolean forceExpire = false;

    /**
     * Stays null until setStatus receives a map; the getter hands back this same map reference.
     */
    protected HashMap<String, String> md5_err_params = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getContentLength()
     */
    public int getContentLength() {
        return this.contentLength;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getHitCount()
     */
    public int getHitCount() {
        return this.hitCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getLastModified()
     */
    public long getLastModified() {
        return this.lastModified;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getStatus()
     */
    public Status getStatus() {
        return this.status;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getStatusReason()
     */
    public String getStatusReason() {
        return this.statusReason;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#getMd5_err_params()
     */
    public HashMap<String, String> getMd5_err_params() {
        return this.md5_err_params;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#isForceExpire()
     */
    public boolean isForceExpire() {
        return forceExpire;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#setForceExpire(boolean)
     */
    public void setForceExpire(boolean forceExpire) {
        this.forceExpire = forceExpire;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#setStatus(com.melvivik.proctorcache.Status)
     */
    public void setStatus(Status status) {
        // Passes a null reason, so afterwards getStatusReason returns null rather than the initial
        // "Unknown".
        setStatus(status, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#setStatus(com.melvivik.proctorcache.Status, java.lang.String)
     */
    public void setStatus(Status status, String statusReason) {
    	setStatus(status, statusReason, null);
    }

    /**
     * Overwrites all three fields at once, storing null arguments as they are; a later shorter
     * overload clears any map set here.
     */
    public void setStatus(Status status, String statusReason, HashMap<String, String> md5_errors) {
        this.status = status;
        this.statusReason = statusReason;
        this.md5_err_params = md5_errors;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#toString()
     */
    public String toString() {
        // Status must be non-null here, because a null one makes toString throw
        // NullPointerException; a lastModified of 0 is still passed to the RFC 1123 formatter.
        return this.getClass().getSimpleName() + "[url=" + this.getURL() + ", status=" + this.getStatus().toString() + ", lastModified="
                + Cache.formatDate(this.getLastModified(), Cache.RFC_1123_DATE_FORMAT) + "]";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvivik.proctorcache.ContentEntry#touch(com.melvivik.proctorcache.ClientSessionEntry)
     */
    public void touch(ClientSessionEntry clientSession) {
        // Counts the hit without reading the session argument; as an int, the count wraps to
        // negative after Integer.MAX_VALUE hits.
        this.hitCount += 1;
    }
}
