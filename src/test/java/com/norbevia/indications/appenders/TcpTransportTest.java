/*
 * Covers the TCP path to the log server in two situations. In the first test nothing listens on
 * the configured port: indications pile up in a recovery file, then a LogService is started and
 * the connector replays the file before live sends resume. In the second test an appender writes
 * large events to a socket that a helper thread accepts and closes at once, so writes and replays
 * fail. A real server then takes over the same port and must receive an intact event.
 */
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
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.ObjectMessage;
import org.junit.Test;

/** TCP to the log server, recovery files while it is down, replay on reconnect. */
public class TcpTransportTest
{
  @Test
  public void indicationsWaitInRecoveryFilesUntilTheLogServerIsUp() throws Exception
  {
    int port;
    // Binding port 0 and closing it right away yields a port that is very likely free, so the
    // connector finds no listener at first.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // TCP is enabled and a server file appender is configured, so the log server writes what it
    // receives to logs/server.log.
    TestInstall install = TestInstall.create(ipf(param("logServerPort", String.valueOf(port))
        + param("enableTCPConnection", "true"), TestInstall.serverFile()));
    LogIPFControl.initialize();
    LogIPFControl.configure(TestInstall.config());
    LogTypedLogger logger = LogTypedLogger.getInstance("Audit", LogAuditIndication.class);
    logger.log(audit("first"));
    logger.log(audit("second"));
    // With the server down, both indications are expected in a single non-empty file under
    // logs/recovery/remote.
    File recovery = install.file("logs/recovery/remote");
    assertEquals(1, recovery.list().length);
    assertTrue(recovery.listFiles()[0].length() > 0);

    // The service reads the same install configuration, so it listens on the chosen port and
    // writes server.log.
    LogService service = new LogService(TestInstall.config());
    service.start();
    try
    {
      // the connector retries after its default delay of 30 s
      List<String> lines = install.lines("logs/server.log", 2);
      // Each lines() call waits up to 10 s, so five rounds give up to 50 s, which is enough to
      // span the 30 s retry delay.
      for (int i = 0; i < 4 && lines.size() < 2; i++)
        lines = install.lines("logs/server.log", 2);
      assertEquals(2, lines.size());
      // Server lines are tab-separated with the indication data last, and the replay keeps the
      // original order.
      assertTrue(lines.get(0).endsWith("\tfirst"));
      assertTrue(lines.get(1).endsWith("\tsecond"));
      // Recovery files are expected to be removed once their contents have been replayed.
      assertEquals(0, recovery.list().length);

      // After reconnecting, a new indication goes out live and becomes the third line.
      logger.log(audit("third"));
      assertTrue(install.lines("logs/server.log", 3).get(2).endsWith("\tthird"));
    }
    finally
    {
      service.stop();
    }
  }

  @Test
  public void aConnectionLostDuringTheReplayIsRetried() throws Exception
  {
    TestInstall.create();
    // Backlog 50 on loopback, so repeated connection attempts queue until the closer thread
    // accepts them.
    ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    int port = closing.getLocalPort();
    AtomicInteger taken = new AtomicInteger();
    // Accepts each connection and closes it at once, counting them; closing the server socket
    // makes accept throw, which ends the loop.
    Thread closer = new Thread(() -> {
      try
      {
        while (true)
        {
          closing.accept().close();
          taken.incrementAndGet();
        }
      }
      catch (IOException closed)
      {
      }
    });
    closer.start();
    // The appender is built directly with a null layout, outside any log4j configuration.
    LogTCPSocketAppender appender = LogTCPSocketAppender.createAppender("tcp", null, "127.0.0.1", port);
    // A 100 ms reconnection delay lets the retries happen within the test's waits.
    appender.setReconnectionDelay(100);
    // more than the socket buffers hold, so the writes fail once the peer has closed
    for (int i = 0; i < 100; i++)
      appender.append(Log4jLogEvent.newBuilder().setLoggerName("Audit").setMessage(new ObjectMessage(audit("x".repeat(60000)))).build());
    // the connector's replay of the recovery files fails the same way
    for (int i = 0; i < 100 && taken.get() < 2; i++)
      Thread.sleep(100);
    // Allows one more second of failing connections before the closing socket is shut.
    Thread.sleep(1000);
    closing.close();
    closer.join();

    // Rebinding the same port means the appender's next reconnect reaches a server that reads.
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
    {
      server.setSoTimeout(10000);
      try (Socket s = server.accept())
      {
        s.setSoTimeout(10000);
        ObjectInputStream in = new ObjectInputStream(s.getInputStream());
        assertEquals("Audit", in.readUTF());
        // 60000 data characters arrive in full over TCP, with the indication ending in a tab
        // followed by the data.
        assertTrue(in.readObject().toString().endsWith("\tx" + "x".repeat(59999)));
      }
    }
    finally
    {
      appender.close();
    }
  }
}
