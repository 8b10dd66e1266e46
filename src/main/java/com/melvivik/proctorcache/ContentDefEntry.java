package com.melvivik.proctorcache;

import java.util.Iterator;

/**
 * This is the interface for the entry of a content definition, that is, a test form.
 */
public interface ContentDefEntry
{
	public static final String CONTENT_DEF_ENTRY_ELEMENT_NAME = "ContentDefEntry";
	
	public static final String URL_ELEMENT_NAME = "Url";
	
	public static final String ID_ATTRIBUTE_NAME = "id";
	
	public static final String TEST_NAME_ATTRIBUTE_NAME = "testName";
	
	public static final String FORM_NAME_ATTRIBUTE_NAME = "formName";
	
	public static final String CONTENT_URL_ATTRIBUTE_NAME = "contentUrl";
	/**
	 * Marks an object as having content that accessed by this definition, but is
	 * shared by multiple definitions.
	 **/
	public static final String SHARED_ATTRIBUTE_NAME = "shared";
	
	public static final String DESC1_ATTRIBUTE_NAME = "desc1";
	
	public static final String DESC2_ATTRIBUTE_NAME = "desc2";
	
	/** Total time to load form definition */
	public static final String RESPONSE_TIME_ATTRIBUTE_NAME = "responseTime";
	
	public static final String MAX_AGE_ATTRIBUTE_NAME = "maxAge";
	
	public static final String UNDEFINED_CONTENT_DEF_ID = "undef";
	
	/** Add the item url to the definition. */
	public void addUrl(String url);
	
	/** Return true if the item url belongs to this definition; false, otherwise. */
	public boolean containsUrl(String url);
	
	/** Get time from last load */
	public long getAge();
	public String getContentUrl();

	public String getSharedContent();

	public String getFormName();

	public String getTestName();

	/** Get the time since this form last was reloaded */
	public long getFreshnessLifetime();

	/** Get the form ID. */
	public String getId();

	/** Get the max age for this test form */
	public  long getMaxAge();

	public long getResponseTime();
	
	/** Returns an iterator over the URLs belonging to this definition. */
	public Iterator<String> getUrlIterator();
	
	/**
	 * Removes a URL from the set of URLs belonging to this definition.
	 */
	public void removeUrl(String url);
	public void setContentUrl(String url);

	public void setSharedContent(String url);

	public void setFormName(String formName);
	
	public void setTestName(String testName);
	public void setMaxAge(long maxAge);
}
