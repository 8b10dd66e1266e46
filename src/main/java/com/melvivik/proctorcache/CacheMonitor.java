package com.melvivik.proctorcache;

/**
 * This interface defines the manager for a cache. Implementors of this interface track cache accesses 
 * and notify listeners via the AccessEvent and CacheListener interfaces.
 */
public interface CacheMonitor
{
	public void addCacheListener(CacheListener listener);
	public void removeCacheListener(CacheListener listener);
	
	public void startup();
	public void shutdown();
}
