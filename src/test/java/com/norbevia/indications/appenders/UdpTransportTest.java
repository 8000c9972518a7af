/*
 * Starts a LogService on a free UDP port and sends two audit indications through the client's UDP
 * appender, one small and one of 70000 characters. The test waits for both lines in server.log.
 * The small one must match exactly, and the large one must arrive cut short.
 */
package com.norbevia.indications.appenders;

import static com.norbevia.indications.TestInstall.ipf;
import static com.norbevia.indications.TestInstall.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.TestInstall;
import com.norbevia.logserver.LogService;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.Test;

/** The client's UDP appender to the log server stand-in, with truncation. */
public class UdpTransportTest
{
  /**
   * Binding port 0 and closing it gives a UDP port that is very likely free for the log server.
   */
  static int freeUdpPort() throws Exception
  {
    try (DatagramSocket s = new DatagramSocket(0))
    {
      return s.getLocalPort();
    }
  }

  @Test
  public void indicationsReachTheLogServerFileAndOversizeOnesArriveTruncated() throws Exception
  {
    TestInstall install = TestInstall.create(ipf(param("logServerPort", String.valueOf(freeUdpPort())),
        TestInstall.serverFile()));
    // The service starts before the client is configured, so the first datagram has a listener.
    LogService service = new LogService(TestInstall.config());
    service.start();
    try
    {
      LogIPFControl.initialize();
      LogIPFControl.configure(TestInstall.config());
      LogTypedLogger logger = LogTypedLogger.getInstance("Audit", LogAuditIndication.class);
      LogAuditIndication small = TestInstall.audit("hello");
      logger.log(small);
      // 70000 characters exceeds what one UDP datagram can carry (at most 65507 payload bytes), so
      // the indication must be shortened.
      LogAuditIndication big = TestInstall.audit("z".repeat(70000));
      logger.log(big);

      List<String> lines = install.lines("logs/server.log", 2);
      assertEquals(2, lines.size());
      assertEquals(small.toString(), lines.get(0));
      // The data field is everything after the last tab in the line.
      String data = lines.get(1).substring(lines.get(1).lastIndexOf('\t') + 1);
      assertTrue(data.endsWith("z..."));
      // The cut data ends in z... and stays between 60000 and 70000 characters long.
      assertTrue(data.length() > 60000 && data.length() < 70000);
    }
    finally
    {
      service.stop();
    }
  }
}
