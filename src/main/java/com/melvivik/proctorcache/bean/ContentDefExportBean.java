/*
 * Builds an export archive for a set of content definitions. export() looks up each id in the
 * Cache and writes one form element per definition, with one child per content entry, then zips
 * the XML manifest into a byte array. getBasePath supplies the common directory prefix that
 * becomes each form's content URL, and entry URLs are stored relative to it. Element and attribute
 * names come from ContentDefImportBean's constants, so the two classes must stay in step for the
 * manifest to be read back.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.ContentDefEntry;
import com.melvivik.proctorcache.ContentEntry;
import com.melvivik.proctorcache.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Export a ContentDef Bean
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ContentDefExportBean
{
  /**
   * Ids to export; null or empty yields a manifest holding only the root element.
   */
  private String[] contentDefIds;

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
    
    // The candidate prefix starts as the first entry's full URL; an empty collection leaves it
    // null, so the method returns null.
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
      // Searches for the next '/' strictly before the previous cut, so each pass shortens the
      // candidate by one directory; a slash only at index 0, or none at all, ends the search with
      // null.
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


  /**
   * Returns a zip holding the manifest of the content definitions, in the form that
   * ContentDefImportBean and PreloadBean read.
   */
  public byte[] export() throws IOException
  {
    Document manifest = XmlUtil.getNewXMLDocument();
    Element cacheElement = manifest.createElement(ContentDefImportBean.TESTNAV_CACHE_ELEMENT_NAME);
    manifest.appendChild(cacheElement);

    // The null check sits in the loop condition so a null array skips the loop; ids with no
    // definition in the cache are skipped without error.
    for (int i=0; contentDefIds != null && i < contentDefIds.length; i++)
    {
      ContentDefEntry contentDef = Cache.getInstance().getContentDef(contentDefIds[i]);
      if (contentDef == null)
      {
        continue;
      }
      Collection<ContentEntry> contentCollection = Cache.getInstance().getContentValues(contentDef);
      String basePath = getBasePath(contentCollection);

      Element formElement = manifest.createElement(ContentDefImportBean.FORM_ELEMENT_NAME);
      XmlUtil.setAttribute(contentDef.getId(), ContentDefImportBean.FORM_ID_ATTRIBUTE_NAME, formElement);
      XmlUtil.setAttribute(contentDef.getTestName(), ContentDefImportBean.TEST_NAME_ATTRIBUTE_NAME, formElement);
      XmlUtil.setAttribute(contentDef.getFormName(), ContentDefImportBean.FORM_NAME_ATTRIBUTE_NAME, formElement);
      XmlUtil.setAttribute(basePath, ContentDefImportBean.CONTENT_URL_ATTRIBUTE_NAME, formElement);
      XmlUtil.setAttribute(contentDef.getSharedContent(), ContentDefImportBean.SHARED_ATTRIBUTE_NAME, formElement);
      cacheElement.appendChild(formElement);

      for (ContentEntry contentEntry : contentCollection)
      {
        String url = contentEntry.getURL();
        Element entryElement = manifest.createElement(ContentDefImportBean.CACHE_ELEMENT_NAME);
        XmlUtil.setAttribute((basePath == null) ? url : url.substring(basePath.length()),
            ContentDefImportBean.URL_ATTRIBUTE_NAME, entryElement);
        formElement.appendChild(entryElement);
      }
    }

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ZipOutputStream zipOutput = new ZipOutputStream(buf);
    zipOutput.putNextEntry(new ZipEntry(ContentDefImportBean.MANIFEST_FILE_NAME));
    Writer manifestWriter = new OutputStreamWriter(zipOutput, Cache.CHAR_ENCODING);
    XmlUtil.writeXMLDocument(manifest, manifestWriter);
    // Flush rather than close, because closing the writer would also close the zip stream; the
    // buffered characters must reach the entry before closeEntry.
    manifestWriter.flush();
    zipOutput.closeEntry();
    // Closing the zip writes its central directory, so the buffer is read only afterwards.
    zipOutput.close();
    return buf.toByteArray();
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
