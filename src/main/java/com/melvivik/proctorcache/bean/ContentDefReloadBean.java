/*
 * Forces every cached content of the chosen definitions to load again, whatever its status. Each
 * entry is unloaded, forced to expire and set to WARNING_LOW with the loader-waiting status. Ids
 * come from the comma string when set, otherwise from the array, and definitions stay in the
 * cache.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.Status;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaBeans class to reload the contents of content definitions in the
 * local cache.
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentDefReloadBean
{
  private static Logger log = Logger.getLogger(ContentDefReloadBean.class.getName());

  /**
   * A non-null value overrides contentDefIds on each reload() call; it is split on commas without
   * trimming.
   */
  private String contentDefIdsColl;
  private String[] contentDefIds;

  /**
   * Call with bean properties setter to
   *   contentDefIds
   *   or
   *   contentDefIdsColl (comma separated ids, "undef" for contents without definition)
   */
  public void reload()
  {
    log.log(Level.INFO, "Reloading cache contents");
    if (contentDefIdsColl != null)
    {
      setContentDefIds(contentDefIdsColl.split(","));
    }
    if (contentDefIds != null)
    {
      for (int i=0; i < contentDefIds.length; i++) 
      {
        log.log(Level.INFO, "Reloading cache contents contentDefId " + contentDefIds[i]);

        Iterator<ContentEntry> contentIterator = null;
        // The undefined id, matched case-insensitively, passes null as the definition; unknown ids
        // leave the iterator null, and nothing is reloaded for them.
        if (contentDefIds[i].equalsIgnoreCase(ContentDefEntry.UNDEFINED_CONTENT_DEF_ID))
        {
          contentIterator = Cache.getInstance().getContentValues(null).iterator();
        }
        else
        {
          ContentDefEntry contentDef = Cache.getInstance().getContentDef(contentDefIds[i]);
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

            // Unlike ContentDefRefreshBean, no status filter applies here; the unload comes before
            // the expire and status changes.
            contentEntry.unload();
            contentEntry.setForceExpire(true);
            contentEntry.setStatus(Status.WARNING_LOW,ContentEntry.STATUS_LOADER_WAITING);
          }
        }
      }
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
