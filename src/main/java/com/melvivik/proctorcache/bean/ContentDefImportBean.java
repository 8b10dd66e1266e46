package com.melvivik.proctorcache.bean;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Import a ContentDef Bean
 * 
 * Holds the element and attribute names of the export manifest.
 * 
 */
public class ContentDefImportBean
{
  /**
   * These names define the manifest format that ContentDefExportBean writes and PreloadBean reads.
   * Changing one breaks reading of zips that were already exported.
   */
  public static String MANIFEST_FILE_NAME = "proctorcache-export.xml";

  public static String TESTNAV_CACHE_ELEMENT_NAME = "testNavCache";
  public static String FORM_ELEMENT_NAME = "form";  
  public static String FORM_ID_ATTRIBUTE_NAME = "id";
  public static String FORM_NAME_ATTRIBUTE_NAME = "title";
  public static String TEST_NAME_ATTRIBUTE_NAME = "testName";
  public static String CONTENT_URL_ATTRIBUTE_NAME = "contentUrl";
  public static String APPEND_ATTRIBUTE_NAME = "append";
  public static String SHARED_ATTRIBUTE_NAME = "shared";

  public static String CACHE_ELEMENT_NAME = "cacheElement";
  public static String URL_ATTRIBUTE_NAME = "url";
  public static String ZIP_ENTRY_ATTRIBUTE_NAME = "zipEntry";
  public static String HEADER_ELEMENT_NAME = "header";  
  public static String HEADER_ATTRIBUTE_NAME = "header";

  /**
   * Load imported contents into the cache: the export is a manifest that PreloadBean loads.
   * @param request  http request
   */
  public void loadIntoCache(HttpServletRequest request)
    throws IOException
  {
    // This bean holds no state. All loading is done by PreloadBean from the request.
    new PreloadBean().loadIntoCache(request);
  }
    
}
