package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.ContentEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Export a ContentDef Bean
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentDefExportBean
{
  private String[] contentDefIds;

  
  public ContentDefExportBean()
  {
    super();
  }


  /**
   * Returns the longest directory prefix (ending with '/') shared by the
   * URLs of all entries, or null if there is none.
   */
  static public String getBasePath(Collection<ContentEntry> contentCollection)
  {
    if (contentCollection == null)
    {
      return null;
    }
    
    String basePath = null;
    
    Iterator<ContentEntry> contentIterator = contentCollection.iterator(); 
    if (contentIterator.hasNext())
    {
      ContentEntry contentEntry = contentIterator.next();
      basePath = contentEntry.getURL();
    }
    
    int lastPos = 0;
    if (basePath != null)
    {
      lastPos = basePath.length();      
    }
    
    // Iterate from the longest substring to the shortest
    while (basePath != null)
    {
      lastPos = basePath.lastIndexOf('/', lastPos-1);
      if (lastPos <= 0)
      {
        basePath = null;
        break;
      }
      
      basePath = basePath.substring(0, lastPos+1);
        
      boolean matchAll = true;

      contentIterator = contentCollection.iterator(); 
      while (contentIterator.hasNext())
      {
        ContentEntry contentEntry = contentIterator.next();
        String currentPath = contentEntry.getURL();
        if (!currentPath.startsWith(basePath))
        {
          matchAll = false;
          break;
        }        
      }
      if (matchAll)
      {
        break;
      }
    }

    return basePath;
  }

  /**
   * Getter for contentDefIds
   */
  public String[] getContentDefIds()
  {
    return contentDefIds;
  }


  public byte[] export() throws IOException
  {
    byte[] buf = null;
    return buf;
  }

  
  // Bean property accessors

  /**
   * Setter for contentDefIds
   * 
   * @param contentDefIds  Array of content definition ids
   */
  public void setContentDefIds(String[] contentDefIds)
  {
    this.contentDefIds = contentDefIds;
  }

}
