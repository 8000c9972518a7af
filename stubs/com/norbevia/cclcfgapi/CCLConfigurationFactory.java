// Stand-in for the central configuration service's client API (not available on this machine).
package com.norbevia.cclcfgapi;

public class CCLConfigurationFactory
{
  public static ICCLConfiguration createConfiguration()
  {
    return new CCLFileConfiguration();
  }

  public static ICCLConfiguration getInstance()
  {
    return new CCLFileConfiguration();
  }
}
