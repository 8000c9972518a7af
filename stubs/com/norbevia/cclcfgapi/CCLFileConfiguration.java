// Stand-in for the central configuration service (not available on this machine).
// The install directory is the system property ccl.install.dir (default: the working directory);
// relative paths such as ../logs/x resolve against its bin folder. Values come from the XML file
// named by ccl.config.file (default: <install>/configuration/cclstartup.xml): top-level
// crn:parameter elements, each with a crn:value.
package com.norbevia.cclcfgapi;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

class CCLFileConfiguration implements ICCLConfiguration
{
  static final Namespace NS_CRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");

  private Element m_root;

  static File installDir()
  {
    return new File(System.getProperty("ccl.install.dir", System.getProperty("user.dir"))).getAbsoluteFile();
  }

  public void init() throws CCLConfigurationException
  {
    File file = new File(System.getProperty("ccl.config.file", resolveEffectivePath("../configuration/cclstartup.xml")));
    if (!file.exists())
    {
      m_root = null;
      return;
    }
    try
    {
      SAXReader reader = new SAXReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      Document doc = reader.read(file);
      m_root = doc.getRootElement();
    }
    catch (Exception e)
    {
      throw new CCLConfigurationException("Cannot read " + file + ": " + e.getMessage());
    }
  }

  public String resolveEffectivePath(String path)
  {
    File file = new File(path);
    if (!file.isAbsolute())
    {
      file = new File(new File(installDir(), "bin"), path);
    }
    return file.toPath().normalize().toString();
  }

  public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
  {
    if (m_root == null)
    {
      return null;
    }
    for (Element parameter : m_root.elements(new QName("parameter", NS_CRN)))
    {
      if (name.equals(parameter.attributeValue("name")))
      {
        return parameter.element(new QName("value", NS_CRN));
      }
    }
    return null;
  }

  public String getValue(String name, boolean decrypt) throws CCLConfigurationException
  {
    Element value = getValueElement(name, decrypt);
    return (value == null) ? "" : value.getTextTrim();
  }

  public boolean isInternalSSL() throws CCLConfigurationException
  {
    return "true".equalsIgnoreCase(getValue("internalSSL", false));
  }
}
