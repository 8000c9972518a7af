// Stand-in for the central configuration service's client API (not available on this machine).
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CCLConfigurationException(String message)
  {
    super(message);
  }

  public CCLConfigurationException(int code)
  {
    super("Configuration error " + code);
  }
}
