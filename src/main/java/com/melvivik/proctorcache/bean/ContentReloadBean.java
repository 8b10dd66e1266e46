/*
 * Reloads individual cached contents by URL. Each URL comes from the comma string when set, or
 * else from the array, and is looked up in the Cache. A found entry is unloaded, forced to expire
 * and set to WARNING_LOW with the loader-waiting status.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaBeans class to reload contents in the local cache.
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentReloadBean
{
  private static Logger log = Logger.getLogger(ContentReloadBean.class.getName());

  /**
   * When non-null, reload() splits it on commas without trimming, and the result replaces
   * contentURLs.
   */
  private String contentUrlsColl;
  private String contentDefId;
  private String[] contentURLs;

  /**
   * Call with bean properties setter to
   *   contentUrlsColl
   *   or
   *   contentURLs, contentDefId combination
   *     example:
   *       <uri1>,<uri2>
   */
  public void reload()
  {
    log.log(Level.INFO, "Reloading cache contents");
    if (contentUrlsColl != null)
    {
      setContentURLs(contentUrlsColl.split(","));
    }
    if (contentURLs != null)
    {
      for (int i=0; i < contentURLs.length; i++) 
      {
        ContentEntry contentEntry = Cache.getInstance().getContent(contentURLs[i]);
        // URLs not found in the cache are skipped without logging.
        if (contentEntry != null)
        {
          log.log(Level.INFO, "Reloading contentURL " + contentURLs[i] + ", url=" + contentEntry.getURL());
          contentEntry.unload();
          // Same order as ContentDefReloadBean: unload first, then the expire flag and the status.
          contentEntry.setForceExpire(true);
          contentEntry.setStatus(Status.WARNING_LOW,ContentEntry.STATUS_LOADER_WAITING);
        }
      }
    }
    
  }
  
  // Bean property accessors

  public String getContentUrlsColl()
  {
    return this.contentUrlsColl;
  }

  public void setContentUrlsColl(String contentUrlsColl)
  {
    this.contentUrlsColl = contentUrlsColl;
  }

  public String getContentDefId()
  {
    return this.contentDefId;
  }

  public void setContentDefId(String contentDefId)
  {
    this.contentDefId = contentDefId;
  }

  public String[] getContentURLs()
  {
    return this.contentURLs;
  }

  public void setContentURLs(String[] contentURLs)
  {
    this.contentURLs = contentURLs;
  }

}
