/*
 * Checks that LogIPFConfigure.serverInit builds the server logger from a configuration listing a
 * file, a syslog, two consolidator and an event log instance, leaving out the consolidator whose
 * port is not a number. It logs two access indications through server.Audit and checks each
 * destination by reading real sockets and files, then closes and reopens the feedback loop.
 * serverInit(null) must leave the server logger absent until a configuration is given.
 */
package com.norbevia.indications;

import static com.norbevia.indications.TestInstall.instance;
import static com.norbevia.indications.TestInstall.ipf;
import static com.norbevia.indications.TestInstall.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.Test;

/** serverInit builds the server logger from the IPF entry's appender instances. */
public class ServerInitTest
{
  static LoggerConfig serverLogger()
  {
    // getLoggerConfig falls back to the nearest parent, so a name other than server means no
    // server logger exists.
    return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggerConfig("server");
  }

  static String received(DatagramSocket socket) throws Exception
  {
    // A 65536 byte buffer holds any UDP datagram, so no message is cut.
    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
    socket.receive(packet);
    return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
  }

  static LogAuditAccessIndication access(String operation, String status)
  {
    LogAuditAccessIndication ind = new LogAuditAccessIndication("LOGSV", 1);
    ind.setLevel(LogAuditIndication.LogAuditService);
    ind.setOperation(operation);
    ind.setStatus(status);
    return ind;
  }

  @Test
  public void everyConfiguredAppenderReceivesTheServerIndications() throws Exception
  {
    // Port 514 is the standard syslog port the sl instance sends to, since it sets only a host;
    // the consolidator listens on IPv6 loopback to check bracketed address parsing.
    try (DatagramSocket syslog = new DatagramSocket(514, InetAddress.getLoopbackAddress());
        DatagramSocket feedback = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ServerSocket consolidator = new ServerSocket(0, 5, InetAddress.getByName("::1")))
    {
      TestInstall install = TestInstall.create(param("feedbackPort", String.valueOf(feedback.getLocalPort())),
          ipf("", TestInstall.serverFile().replace("../logs/server.log", "../logs/sub/server.log"),
              instance("sysLog", "sl", param("host", "127.0.0.1"), param("facility", "LOCAL0")),
              instance("consolidator", "cons", param("consolidatorConnection", "[::1]:" + consolidator.getLocalPort()),
                  param("consolidatorReconnectionDelay", "1")),
              instance("consolidator", "bad", param("consolidatorConnection", "127.0.0.1:abc")),
              instance("eventLog", "ev", param("logSource", "TestSource"))));
      // With no configuration serverInit must not create the server logger.
      LogIPFConfigure.serverInit(null);
      assertNotEquals("server", serverLogger().getName());

      ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
      config.init();
      LogIPFConfigure.serverInit(config);
      assertEquals(Set.of("serverFile", "sl", "cons", "ev", LogIPFConfigure.FEEDBACK_APPENDER),
          serverLogger().getAppenders().keySet());

      LogTypedLogger logger = LogTypedLogger.getInstance("server.Audit", LogAuditAccessIndication.class);
      LogAuditAccessIndication success = access("Logon", "Success");
      logger.log(success);
      LogAuditAccessIndication upgrade = access(LogAuditIndication.UPGRADEINFO, "Failure");
      logger.log(upgrade);

      // The file path was moved into a subdirectory, so the file appender has to create it.
      List<String> lines = install.lines("logs/sub/server.log", 2);
      assertEquals(2, lines.size());
      assertTrue(lines.get(0).contains("\tLogon\t"));
      syslog.setSoTimeout(10000);
      assertTrue(received(syslog).contains("\tLogon\t"));
      consolidator.setSoTimeout(10000);
      try (Socket socket = consolidator.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream()))
      {
        // The consolidator stream starts with the logger name, then the indication object.
        assertEquals("server.Audit", in.readUTF());
        assertTrue(in.readObject().toString().contains("\tLogon\t"));
      }

      // the event log: successful access audits are raised to WARN, the others set to INFO
      List<String> events = install.lines("logs/eventlog.txt", 2);
      assertTrue(events.get(0).startsWith("TestSource\t"));
      // The event log appender rewrites the indication's own level, seen here on the caller's
      // object.
      assertEquals(Level.WARN.intLevel(), success.getLevel());
      assertEquals(Level.INFO.intLevel(), upgrade.getLevel());

      // the feedback appender takes FATAL events but not the upgrade details
      feedback.setSoTimeout(5000);
      // Only one feedback datagram arrives; the second receive must time out after one second.
      assertTrue(received(feedback).length() > 0);
      feedback.setSoTimeout(1000);
      try
      {
        received(feedback);
        throw new AssertionError("UpgradeDetails reached the feedback appender");
      }
      catch (SocketTimeoutException expected)
      {
      }

      LogIPFControl.closeFeedbackLoop();
      // Closing the loop removes only the feedback appender, leaving the four configured ones;
      // opening adds it back.
      assertEquals(4, serverLogger().getAppenders().size());
      LogIPFControl.openFeedbackLoop();
      assertTrue(serverLogger().getAppenders().containsKey(LogIPFConfigure.FEEDBACK_APPENDER));
    }
  }
}
