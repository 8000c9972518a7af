/*
 * Tests loading configuration files. The first test writes a log4j2 file that routes the Audit
 * logger to event-log, two UDP and a TCP appender and checks that each gets the same indication;
 * the second loads a log4j 1 XML file with a DTD, resolves its relative file paths and lists the
 * XML files of its folder. Both share one TestInstall created before the tests run.
 */
package com.norbevia.indications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.internal.LogIPFUtils;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.Element;

/** A log4j2 file naming this project's plug-ins, and log4j 1 files. */
public class ConfigFileTest
{
  /**
   * Install directory shared by both tests; the written config files live under it.
   */
  static TestInstall install;

  @BeforeClass
  public static void install() throws Exception
  {
    install = TestInstall.create();
  }

  @Test
  public void log4j2FileRoutesAuditToTheUdpPluginOnTheLogServerPortOrItsPortAndToTcpOnItsDefaultPort() throws Exception
  {
    // A missing config file must make initialize return false before the real file is loaded.
    assertFalse(LogIPFControl.initialize(install.file("missing.xml").getPath()));

    // server listens on the log server port for the UDP appender without Port, other on a free
    // port given to the appender named port, and tcp on 9362, where the TCP appender that sets
    // only Host connects.
    try (DatagramSocket server = new DatagramSocket(LogIPFConfigure.getServerPort(), InetAddress.getLoopbackAddress());
        DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        ServerSocket tcp = new ServerSocket(9362, 50, InetAddress.getLoopbackAddress()))
    {
      // ev comes first: it rewrites the indication's level before udp sends it
      File config = install.write("log4j2.xml", "<Configuration status=\"warn\"><Appenders>"
          + "<LogLocalUDPAppender name=\"udp\"/><LogLocalUDPAppender name=\"port\" Port=\"" + other.getLocalPort() + "\"/>"
          + "<LogWindowsEventLogAppender name=\"ev\" source=\"ClientSource\"/><LogTCPSocketAppender name=\"tcp\" Host=\"127.0.0.1\"/></Appenders><Loggers>"
          + "<Logger name=\"Audit\" level=\"info\"><AppenderRef ref=\"ev\"/><AppenderRef ref=\"udp\"/><AppenderRef ref=\"port\"/><AppenderRef ref=\"tcp\"/></Logger>"
          + "<Root level=\"off\"/></Loggers></Configuration>");
      assertTrue(LogIPFControl.initialize(config.getPath()));
      LogAuditIndication ind = TestInstall.audit("");
      LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(ind);

      // Each UDP receiver gets the logger name and then the indication text.
      assertEquals(List.of("Audit", ind.toString()), TestInstall.receive(server));
      assertEquals(List.of("Audit", ind.toString()), TestInstall.receive(other));
      assertTrue(install.lines("logs/eventlog.txt", 1).get(0).startsWith("ClientSource\t"));
      tcp.setSoTimeout(10000);
      // The TCP stream carries the logger name as UTF and then the indication as a serialized
      // object, read in that order.
      try (Socket s = tcp.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream()))
      {
        assertEquals("Audit", in.readUTF());
        assertEquals(ind.toString(), in.readObject().toString());
      }
    }
  }

  @Test
  public void log4j1FileLoadsWithItsDtdAndGetsResolvedPathsWithTheProcessId() throws Exception
  {
    // Appender a keeps the default and gets the process id before its extension; b sets addProcID
    // false and keeps its file name.
    File file = install.write("legacy/log4j.xml", "<?xml version=\"1.0\"?>"
        + "<!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">"
        + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
        + "<appender name=\"a\" class=\"FileAppender\"><param name=\"File\" value=\"../logs/a.log\"/></appender>"
        + "<appender name=\"b\" class=\"FileAppender\" addProcID=\"false\"><param name=\"File\" value=\"../logs/b.log\"/></appender>"
        + "</log4j:configuration>");
    // A non-XML file and a directory ending in .xml must both be left out of getXmlFiles.
    install.write("legacy/notes.txt", "");
    new File(install.dir, "legacy/dir.xml").mkdir();

    Document doc = LogIPFUtils.loadIPFConfigFile(file);
    LogIPFUtils.updateDocWithResolvedPath(doc);
    NodeList params = doc.getElementsByTagName("param");
    String logs = new File(install.dir, "logs").getPath();
    assertEquals(logs + "/a_" + ProcessHandle.current().pid() + ".log", ((Element) params.item(0)).getAttribute("value"));
    assertEquals(logs + "/b.log", ((Element) params.item(1)).getAttribute("value"));

    ArrayList<File> xmlFiles = LogIPFUtils.getXmlFiles(file.getParentFile());
    assertEquals(List.of(file), xmlFiles);
  }
}
