package com.norbevia.indications.appenders;

import static com.norbevia.indications.TestInstall.audit;
import static com.norbevia.indications.TestInstall.ipf;
import static com.norbevia.indications.TestInstall.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.TestInstall;
import com.norbevia.logserver.LogService;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

/** Job 10: TCP to the log server, recovery files while it is down, replay on reconnect. */
public class TcpTransportTest
{
  @Test
  public void indicationsWaitInRecoveryFilesUntilTheLogServerIsUp() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    TestInstall install = TestInstall.create(ipf(param("logServerPort", String.valueOf(port))
        + param("enableTCPConnection", "true"), TestInstall.serverFile()));
    LogIPFControl.initialize();
    LogIPFControl.configure(TestInstall.config());
    LogTypedLogger logger = LogTypedLogger.getInstance("Audit", LogAuditIndication.class);
    logger.log(audit("first"));
    logger.log(audit("second"));
    File recovery = install.file("logs/recovery/remote");
    assertEquals(1, recovery.list().length);
    assertTrue(recovery.listFiles()[0].length() > 0);

    LogService service = new LogService(TestInstall.config());
    service.start();
    try
    {
      // the connector retries after its default delay of 30 s
      List<String> lines = install.lines("logs/server.log", 2);
      for (int i = 0; i < 4 && lines.size() < 2; i++)
        lines = install.lines("logs/server.log", 2);
      assertEquals(2, lines.size());
      assertTrue(lines.get(0).endsWith("\tfirst"));
      assertTrue(lines.get(1).endsWith("\tsecond"));
      assertEquals(0, recovery.list().length);

      logger.log(audit("third"));
      assertTrue(install.lines("logs/server.log", 3).get(2).endsWith("\tthird"));
    }
    finally
    {
      service.stop();
    }
  }
}
