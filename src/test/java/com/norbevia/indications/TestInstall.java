package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A fresh install directory for one test JVM: the shipped configuration/ tree plus a values file
 * for the configuration stand-in. Create it before any class of the library loads.
 */
public final class TestInstall
{
  public final File dir;

  private TestInstall(File dir)
  {
    this.dir = dir;
  }

  /** values: crn:parameter elements of the values file, see param(). */
  public static TestInstall create(String... values) throws IOException
  {
    Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "install").toAbsolutePath();
    Path shipped = Path.of("configuration");
    try (Stream<Path> files = Files.walk(shipped))
    {
      for (Path from : files.collect(Collectors.toList()))
      {
        Path to = dir.resolve("configuration").resolve(shipped.relativize(from).toString());
        if (Files.isDirectory(from))
          Files.createDirectories(to);
        else
          Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    TestInstall install = new TestInstall(dir.toFile());
    install.write("configuration/cclstartup.xml", "<crn:parameters xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\">"
        + String.join("", values) + "</crn:parameters>");
    System.setProperty("ccl.install.dir", dir.toString());
    System.setProperty("nteventlog.file", new File(install.dir, "logs/eventlog.txt").getPath());
    return install;
  }

  public static String param(String name, String value)
  {
    return "<crn:parameter name=\"" + name + "\"><crn:value>" + value + "</crn:value></crn:parameter>";
  }

  /** The IPF entry: its parameters, then an appender instances element holding instances. */
  public static String ipf(String parameters, String... instances)
  {
    return param("IPF", parameters + "<crn:instances name=\"appender\">" + String.join("", instances) + "</crn:instances>");
  }

  public static String instance(String cls, String name, String... parameters)
  {
    return "<crn:instance class=\"" + cls + "\" name=\"" + name + "\">" + String.join("", parameters) + "</crn:instance>";
  }

  /** A file appender instance writing ../logs/server.log. */
  public static String serverFile()
  {
    return instance("file", "serverFile", param("appenderName", "../logs/server.log"), param("appenderMaxSize", "10"),
        param("appenderRollOver", "2"));
  }

  /** An initialized configuration of the stand-in. */
  public static ICCLConfiguration config() throws Exception
  {
    ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
    config.init();
    return config;
  }

  /** An audit indication at the service level. */
  public static LogAuditIndication audit(String data)
  {
    LogAuditIndication ind = new LogAuditIndication("CMP", 1);
    ind.setLevel(LogAuditIndication.LogAuditService);
    ind.setLogData(data);
    return ind;
  }

  /** The logger name and the rendered indication of the next datagram, waiting up to 10 s. */
  public static List<String> receive(DatagramSocket socket) throws Exception
  {
    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
    socket.setSoTimeout(10000);
    socket.receive(packet);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())))
    {
      return List.of(in.readUTF(), in.readObject().toString());
    }
  }

  public File file(String relative)
  {
    return new File(dir, relative);
  }

  public File write(String relative, String content) throws IOException
  {
    File f = file(relative);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** The lines of a file under the install directory, waiting up to 10 s for at least count. */
  public List<String> lines(String relative, int count) throws Exception
  {
    File f = file(relative);
    List<String> lines = List.of();
    for (int i = 0; i < 100; i++)
    {
      if (f.exists() && (lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)).size() >= count)
        break;
      Thread.sleep(100);
    }
    return lines;
  }
}
