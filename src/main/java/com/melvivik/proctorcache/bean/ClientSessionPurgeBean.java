package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JavaBeans class to purge client sessions from the local cache.
 * 
 * The setXxxx() and getXxxx() methods expose the bean properties.
 * 
 */
public class ClientSessionPurgeBean
{
  private static Logger log = Logger.getLogger(ClientSessionPurgeBean.class.getName());

  private String clientSessionAddrsColl;
  private String[] clientSessionAddrs;

  /**
   * Call with bean properties setter to
   *   clientSessionAddrs
   *   or
   *   clientSessionAddrsColl (comma separated addresses)
   */
  public void purge()
  {
    log.log(Level.INFO, "Purging client sessions");
    if (clientSessionAddrsColl != null)
    {
      setClientSessionAddrs(clientSessionAddrsColl.split(","));
    }
    if (clientSessionAddrs != null)
    {
      for (int i=0; i < clientSessionAddrs.length; i++) 
      {
        log.log(Level.INFO, "Purging clientSessionAddr " + clientSessionAddrs[i]);

        Cache.getInstance().removeClientSession(clientSessionAddrs[i]);
      }
    }
    
  }
  
  // Bean property accessors

  public String getClientSessionAddrsColl()
  {
    return this.clientSessionAddrsColl;
  }

  public void setClientSessionAddrsColl(String clientSessionAddrsColl)
  {
    this.clientSessionAddrsColl = clientSessionAddrsColl;
  }

  public String[] getClientSessionAddrs()
  {
    return this.clientSessionAddrs;
  }

  public void setClientSessionAddrs(String[] clientSessionAddrs)
  {
    this.clientSessionAddrs = clientSessionAddrs;
  }

}
