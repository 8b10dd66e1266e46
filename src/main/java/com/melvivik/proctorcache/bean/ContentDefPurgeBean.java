/*
 * Removes content definitions and their cached contents. The comma string, when set, replaces the
 * id array; then, for each id, the matching entries are gathered, unloaded and removed from the
 * Cache by URL. Metadata is stored at the end of every call, even when no ids were given.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaBeans class to purge content definitions and their contents from
 * the local cache.
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentDefPurgeBean
{
  private static Logger log = Logger.getLogger(ContentDefPurgeBean.class.getName());

  /**
   * Takes precedence over contentDefIds: purge() splits it and overwrites the array. Parts are not
   * trimmed, so "a, b" yields the id " b".
   */
  private String contentDefIdsColl;
  private String[] contentDefIds;

  /**
   * Call with bean properties setter to
   *   contentDefIds
   *   or
   *   contentDefIdsColl (comma separated ids, "undef" for contents without definition)
   */
  public void purge()
  {
    log.log(Level.INFO, "ContentDefPurgeBean Purging cache contents");
    if (contentDefIdsColl != null)
    {
      setContentDefIds(contentDefIdsColl.split(","));
    }
    if (contentDefIds != null)
    {
      for (int i=0; i < contentDefIds.length; i++) 
      {
        log.log(Level.FINE, "Purging contentDefId " + contentDefIds[i]);

        Iterator<ContentEntry> contentIterator = null;
        // The undefined id matches case-insensitively and passes null as the definition; no
        // definition is removed for it.
        if (contentDefIds[i].equalsIgnoreCase(ContentDefEntry.UNDEFINED_CONTENT_DEF_ID))
        {
          contentIterator = Cache.getInstance().getContentValues(null).iterator();
        }
        else
        {
          // The definition is removed first, and the returned entry is then used to find its
          // contents; an unknown id returns null and purges nothing.
          ContentDefEntry contentDef = Cache.getInstance().removeContentDef(contentDefIds[i]);
          if (contentDef != null)
          {
            contentIterator = Cache.getInstance().getContentValues(contentDef).iterator();
          }
        }

        if (contentIterator != null)
        {
          while (contentIterator.hasNext())
          {
            ContentEntry contentEntry = contentIterator.next();

            log.log(Level.FINE, "Purge unloading url=" + contentEntry.getURL());
            // Each entry is unloaded before its URL is dropped from the cache.
            contentEntry.unload();
            Cache.getInstance().removeContent(contentEntry.getURL());
          }
        }
      }
    }
    try
    {
      // A failed metadata write is only logged, so callers of purge() never see an exception from
      // it.
      Cache.getInstance().storeMetaData();
    }
    catch (IOException ioe)
    {
      // NOTE: Not fatal - log and continue
      log.log(Level.WARNING, "Failed to store meta content", ioe);
    }
  }
  
  // Bean property accessors

  public String getContentDefIdsColl()
  {
    return this.contentDefIdsColl;
  }

  public void setContentDefIdsColl(String contentDefIdsColl)
  {
    this.contentDefIdsColl = contentDefIdsColl;
  }

  public String[] getContentDefIds()
  {
    return this.contentDefIds;
  }

  public void setContentDefIds(String[] contentDefIds)
  {
    this.contentDefIds = contentDefIds;
  }

}
