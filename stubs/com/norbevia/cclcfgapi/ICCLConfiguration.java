// Stand-in for the central configuration service's client API (not available on this machine).
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration
{
  public void init() throws CCLConfigurationException;

  /** Resolves a path relative to the install directory's bin folder. */
  public String resolveEffectivePath(String path);

  /** The text of the named parameter's value, "" when there is none. */
  public String getValue(String name, boolean decrypt) throws CCLConfigurationException;

  /** The value element of the named parameter, null when there is none. */
  public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;

  public boolean isInternalSSL() throws CCLConfigurationException;
}
