/*
 * Configures the library from an install's central configuration and checks the results: the log
 * server port, worker threads, SSL, service levels, UDP delivery and observer notifications.
 * values() builds the configuration and level() reads the effective log4j level. The test shows
 * that configure fails before initialize, and that a second configure only refreshes levels. It
 * also runs a LogFileWatcher on the logging data directory and expects a third notification when
 * log4j2.xml is rewritten.
 */
package com.norbevia.indications.internal.config;

import static com.norbevia.indications.TestInstall.config;
import static com.norbevia.indications.TestInstall.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.TestInstall;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Test;

/** Configure from the central configuration, config observers and the watcher. */
public class ConfigureTest
{
  /**
   * Port, TCP off and three worker threads go inside the IPF entry, while the cms audit level and
   * internalSSL are separate top-level parameters.
   */
  static String values(int port, String cmsLevel)
  {
    return "<crn:parameter name=\"IPF\"><crn:value>" + param("logServerPort", String.valueOf(port))
        + param("enableTCPConnection", "false") + param("workerThreads", "3") + "</crn:value></crn:parameter>"
        + param("cmsAuditLevel", cmsLevel) + param("internalSSL", "true");
  }

  static Level level(String logger)
  {
    // Returns the level of the logger config that applies to the name, which may be an inherited
    // ancestor's.
    return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggerConfig(logger).getLevel();
  }

  @Test
  public void configureSendsAuditToTheLogServerPortAndSetsServiceLevels() throws Exception
  {
    try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
    {
      int port = server.getLocalPort();
      TestInstall install = TestInstall.create(values(port, "Request"));
      File watched = install.file("configuration/data/logging");
      watched.mkdirs();
      // configure returns false when initialize has not yet run.
      assertFalse(LogIPFControl.configure(config()));

      assertTrue(LogIPFControl.initialize());
      AtomicInteger notified = new AtomicInteger();
      // Counts every notification; each successful configure adds one.
      LogIPFControl.addConfigObserver((o, arg) -> notified.incrementAndGet());
      assertTrue(LogIPFControl.configure(config()));
      assertEquals(1, notified.get());
      assertEquals(port, LogIPFConfigure.getServerPort());
      assertEquals(3, LogIPFConfigure.getServerWorkerThreads());
      assertTrue(LogIPFConfigure.enableSSL());
      assertEquals(Level.INFO, level("Audit.Admin.cms"));

      LogAuditIndication ind = TestInstall.audit("over udp");
      LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(ind);
      // TCP is disabled, so the indication arrives as one UDP datagram: logger name, then the
      // rendered indication.
      assertEquals(List.of("Audit", ind.toString()), TestInstall.receive(server));

      // a second configure refreshes the levels only
      install.write("configuration/cclstartup.xml", "<crn:parameters xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\">"
          + values(port + 1, "Full") + "</crn:parameters>");
      // The new port is ignored, while Full raises cms to DEBUG and observers are notified again.
      assertTrue(LogIPFControl.configure(config()));
      assertEquals(2, notified.get());
      assertEquals(Level.DEBUG, level("Audit.Admin.cms"));
      assertEquals(port, LogIPFConfigure.getServerPort());

      // the watcher notifies the observers when log4j2.xml changes
      LogFileWatcher watcher = new LogFileWatcher(watched.getPath(), new IPFConfigNotifyAcceptor(watched.getPath(), 10));
      // A daemon thread cannot keep the JVM alive if interrupt does not stop it.
      watcher.setDaemon(true);
      watcher.start();
      // Rewrites the file with changing content every 100 ms, for up to about 10 s, until the
      // third notification arrives.
      for (int i = 0; i < 100 && notified.get() < 3; i++)
      {
        install.write("configuration/data/logging/log4j2.xml", "<Configuration/>" + i);
        Thread.sleep(100);
      }
      watcher.interrupt();
      assertTrue(notified.get() >= 3);
    }
  }
}
