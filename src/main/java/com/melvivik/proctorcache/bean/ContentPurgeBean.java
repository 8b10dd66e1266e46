/*
 * Removes cached content entries by URL, keeps their content definition in step, and then saves
 * the cache metadata. Callers set either a comma-separated URL string or a URL array plus a
 * definition id, then call purge(). When the string is set, it replaces the array. Each entry
 * found in the shared Cache singleton is unloaded and removed, and its URL is dropped from the
 * definition.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaBeans class to purge contents from the local cache.
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentPurgeBean
{
  private static Logger log = Logger.getLogger(ContentPurgeBean.class.getName());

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
  public void purge()
  {
    log.log(Level.INFO, "Purging cache contents");
    if (contentUrlsColl != null)
    {
      // Splits on commas without trimming, so "a, b" yields "a" and " b". The result overwrites
      // any array set earlier.
      setContentURLs(contentUrlsColl.split(","));
    }
    if (contentURLs != null)
    {
      for (int i=0; i < contentURLs.length; i++) 
      {
        // URLs with no cached entry are skipped without logging.
        ContentEntry contentEntry = Cache.getInstance().getContent(contentURLs[i]);
        if (contentEntry != null)
        {
          log.log(Level.INFO, "Purging contentURL " + contentURLs[i] + ", url=" + contentEntry.getURL());
          contentEntry.unload();
          // Removal and definition cleanup use the entry's own URL rather than the requested
          // string.
          Cache.getInstance().removeContent(contentEntry.getURL());
          ContentDefEntry contentDef = Cache.getInstance().getContentDef(contentDefId);
          if (contentDef != null)
          {
            contentDef.removeUrl(contentEntry.getURL());
            // Once the definition has no URLs left, the definition itself is removed from the
            // cache.
            if (!contentDef.getUrlIterator().hasNext())
            {
              Cache.getInstance().removeContentDef(contentDefId);
            }
          }
        }
      }
    }
    // Metadata is stored even when nothing was purged. An IOException is only logged.
    try
    {
      Cache.getInstance().storeMetaData();
    }
    catch (IOException ioe)
    {
      // NOTE: Not fatal - log and continue
      log.log(Level.WARNING, "Failed to store meta content", ioe);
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

  public String[] getContentURLs()
  {
    return this.contentURLs;
  }

  public void setContentDefId(String contentDefId)
  {
    this.contentDefId = contentDefId;
  }

  public void setContentURLs(String[] contentURLs)
  {
    this.contentURLs = contentURLs;
  }

}
