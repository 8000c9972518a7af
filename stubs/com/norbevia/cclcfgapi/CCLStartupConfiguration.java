// Stand-in for the central configuration service's startup API (not available on this machine).
// Reads the same values file as CCLConfigurationFactory's configurations.
package com.norbevia.cclcfgapi;

public class CCLStartupConfiguration
{
  /** Appends the named value to sb; nothing when it is missing or unreadable. */
  public void getValue(String name, boolean decrypt, StringBuffer sb)
  {
    try
    {
      ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
      config.init();
      sb.append(config.getValue(name, decrypt));
    }
    catch (CCLConfigurationException e)
    {
      // no value
    }
  }
}
