/*
 * Sends one audit indication through a log4j2 file that holds a UDP, a TCP and a consolidator
 * appender while a LogService is registered in this process. The TCP appender points at a port
 * where nothing listens, and a loopback server socket takes the consolidator's connection. The
 * test then checks two things: two copies of the indication reach server.log through the
 * in-process server, and the consolidator still delivers one framed copy over its socket.
 */
package com.norbevia.indications.appenders;

import static com.norbevia.indications.TestInstall.ipf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.TestInstall;
import com.norbevia.logserver.LogService;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;

/**
 * With an in-process log server: the UDP and TCP appenders hand the bytes to
 * LogService.log(byte[]); the consolidator appender still uses its socket.
 */
public class InProcessTest
{
  @Test
  public void appendersHandOverToTheInProcessServerButTheConsolidatorUsesItsSocket() throws Exception
  {
    // The IPF entry has no parameters and no appender instances, so only the log4j2 file written
    // below decides where events go.
    TestInstall install = TestInstall.create(ipf(""));
    // Port 0 picks a free loopback port, and the consolidator appender in the file is pointed at
    // it.
    try (ServerSocket consolidator = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      // The in-process server is registered before initialize builds the appenders from the file.
      LogIPFControl.setInProcessServer(new LogService(TestInstall.config()));
      // Port 1 has no listener, so the TCP appender's copy can only reach server.log through the
      // in-process handover. The server logger writes the bare message with additivity off, and
      // the root logger is off, so server.log holds nothing else.
      File config = install.write("log4j2.xml", "<Configuration status=\"warn\"><Appenders>"
          + "<LogLocalUDPAppender name=\"udp\"/>"
          + "<LogTCPSocketAppender name=\"tcp\" Host=\"127.0.0.1\" Port=\"1\"/>"
          + "<LogTCPSocketConsolidatorAppender name=\"cons\" Host=\"127.0.0.1\" Port=\"" + consolidator.getLocalPort() + "\"/>"
          + "<File name=\"serverFile\" fileName=\"" + install.file("logs/server.log") + "\"><PatternLayout pattern=\"%m%n\"/></File>"
          + "</Appenders><Loggers>"
          + "<Logger name=\"Audit\" level=\"info\"><AppenderRef ref=\"udp\"/><AppenderRef ref=\"tcp\"/><AppenderRef ref=\"cons\"/></Logger>"
          + "<Logger name=\"server\" level=\"debug\" additivity=\"false\"><AppenderRef ref=\"serverFile\"/></Logger>"
          + "<Root level=\"off\"/></Loggers></Configuration>");
      assertTrue(LogIPFControl.initialize(config.getPath()));

      LogAuditIndication ind = TestInstall.audit("in process");
      LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(ind);

      // Waits up to 10 s for two lines, one from the UDP appender and one from the TCP appender.
      List<String> lines = install.lines("logs/server.log", 2);
      assertEquals(List.of(ind.toString(), ind.toString()), lines);
      // If the consolidator never connects, accept fails after 10 s instead of hanging the test.
      consolidator.setSoTimeout(10000);
      // Each frame is the logger name as UTF followed by the serialised indication, the same
      // layout TestInstall.receive reads.
      try (Socket socket = consolidator.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream()))
      {
        assertEquals("Audit", in.readUTF());
        assertEquals(ind.toString(), in.readObject().toString());
      }
    }
  }
}
