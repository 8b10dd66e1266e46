package com.melvivik.proctorcache;

/**
 * This interface defines the listener to cache events. Implementors of this interface can 
 * be notified whenever the cache is accessed. These objects can be added with the CacheMonitor.
 */
public interface CacheListener
{
	public void cacheAccessed(AccessEvent event);
}
