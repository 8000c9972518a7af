// Stand-in for the central configuration service's address helper (not available on this machine).
package com.norbevia.cclcfgapi;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CCLResolveInetAddress
{
  public static InetAddress getLocalHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost();
  }

  public static InetAddress getLoopbackAddress()
  {
    return InetAddress.getLoopbackAddress();
  }
}
