/*
 * Checks how audit logger names are tied to services and how per-service level names turn into
 * log4j levels. The install written in install() defines the component-to-service map that the
 * resolver and LogIPFConfigure read. resolve() wraps the resolver so each assertion compares a
 * rewritten logger name or a service name. The remaining tests set service levels, push them into
 * the log4j configuration, and check which service names and level names are rejected.
 */
package com.norbevia.indications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbevia.indications.internal.AuditLoggerNameResolver;
import com.norbevia.indications.internal.AuditLoggerNameResolver.ServiceLoggerName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.BeforeClass;
import org.junit.Test;

/** ipfstartup.xml and its extension files map components to services and levels. */
public class ServiceLevelsTest
{
  @BeforeClass
  public static void install() throws Exception
  {
    // The install must exist before any resolver or configure call, so the map files are in place
    // when they are first read.
    TestInstall install = TestInstall.create();
    // CAM belongs to one service only, while CSN is listed under both ids and ius, which makes it
    // a shared component.
    install.write("configuration/ipfstartup.xml", "<ipfstartup><process id=\"java\">"
        + "<service id=\"cms\"><component id=\"CAM\"/></service>"
        + "<service id=\"ids\"><component id=\"CSN\"/></service>"
        + "<service id=\"ius\"><component id=\"CSN\"/></service></process></ipfstartup>");
    // An .xml file under configuration/logging adds the xs service and its XC component to the
    // map.
    install.write("configuration/logging/extension.xml",
        "<ext><process id=\"java\"><service id=\"xs\"><component id=\"XC\"/></service></process></ext>");
    install.write("configuration/logging/ignored.txt",
        "<ext><process id=\"java\"><service id=\"ys\"><component id=\"YC\"/></service></process></ext>");
  }

  static ServiceLoggerName resolve(String name)
  {
    return AuditLoggerNameResolver.resolveName(name);
  }

  @Test
  public void serviceIsInsertedAfterThePrefixOfSingleServiceComponents()
  {
    // A single-service component gets its service inserted before it: Audit.Admin.CAM.x becomes
    // Audit.Admin.cms.CAM.x.
    assertEquals("Audit.Admin.cms.CAM.x", resolve("Audit.Admin.CAM.x").getLoggerName());
    // With only the Audit prefix, the service goes right after it: Audit.XC becomes Audit.xs.XC.
    assertEquals("Audit.xs.XC", resolve("Audit.XC").getLoggerName());
    assertNull(resolve("Audit.Admin.YC.y").getServiceName());

    // A shared component keeps its logger name unchanged, and its service name joins both services
    // with a semicolon in startup-file order.
    ServiceLoggerName shared = resolve("Audit.RTUsage.CSN.z");
    assertEquals("Audit.RTUsage.CSN.z", shared.getLoggerName());
    assertEquals("ids;ius", shared.getServiceName());
    // A name outside the Audit tree gives an empty service name, whereas an unmapped component
    // gives null.
    assertEquals("", resolve("server.Audit").getServiceName());
  }

  @Test
  public void sharedComponentGetsTheNoisiestLevelOfItsServices()
  {
    LogIPFConfigure.setServiceLevel("ids", "basic");
    LogIPFConfigure.setServiceLevel("ius", "request");
    LogIPFConfigure.updateServiceLoggers();

    assertEquals(Level.INFO, LogIPFConfigure.noisiestServiceLevel(new String[] {"ids", "ius"}));
    org.apache.logging.log4j.core.config.Configuration config =
        ((LoggerContext) LogManager.getContext(false)).getConfiguration();
    // The shared component's logger takes the noisier INFO, the ids logger keeps its own WARN, and
    // cms, which this test never sets, is expected at FATAL.
    assertEquals(Level.INFO, config.getLoggerConfig("Audit.Admin.CSN").getLevel());
    assertEquals(Level.WARN, config.getLoggerConfig("Audit.Admin.ids").getLevel());
    assertEquals(Level.FATAL, config.getLoggerConfig("Audit.Other.cms").getLevel());
  }

  @Test(expected = IllegalArgumentException.class)
  public void levelNamesAreTheLowercaseOnes()
  {
    // The capitalised form of a level name is rejected with IllegalArgumentException.
    LogIPFConfigure.setServiceLevel("cms", "Minimal");
  }

  @Test(expected = IllegalArgumentException.class)
  public void onlyKnownServicesTakeLevels()
  {
    // as does not appear in any map file, so no level can be set for it.
    LogIPFConfigure.setServiceLevel("as", "basic");
  }
}
