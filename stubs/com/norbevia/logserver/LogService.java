// Stand-in for the log server (not available on this machine). It configures the server side
// with LogIPFConfigure.serverInit, receives indications on the log server port over UDP and TCP
// and in process through log(byte[]) (logger name as UTF, then the indication), and logs each to
// server.<loggerName> at its level. Run: java com.norbevia.logserver.LogService
package com.norbevia.logserver;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIndication;
import com.norbevia.indications.internal.LevelConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;

public class LogService
{
  private DatagramSocket m_udp;
  private ServerSocket m_tcp;
  private ExecutorService m_workers;

  public LogService(ICCLConfiguration config) throws Exception
  {
    LogIPFConfigure.serverInit(config);
  }

  /** Logs one serialized indication: the logger name as UTF, then the indication. */
  public void log(byte[] data)
  {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
    {
      logNext(in);
    }
    catch (Exception e)
    {
      System.err.println("LogService: dropped a corrupted indication: " + e);
    }
  }

  private void logNext(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    String loggerName = in.readUTF();
    LogIndication ind = (LogIndication) in.readObject();
    LogManager.getLogger("server." + loggerName).log(LevelConverter.toLog4j2Level(ind.getLevel()), ind);
  }

  /** Listens on the log server port: UDP on loopback, TCP on this host. */
  public synchronized void start() throws IOException
  {
    int port = LogIPFConfigure.getServerPort();
    m_udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    m_tcp = new ServerSocket();
    m_tcp.setReuseAddress(true);
    m_tcp.bind(new InetSocketAddress(port));
    m_workers = Executors.newFixedThreadPool(LogIPFConfigure.getServerWorkerThreads() + 2);
    m_workers.execute(this::receiveDatagrams);
    m_workers.execute(this::acceptConnections);
  }

  public synchronized void stop() throws IOException
  {
    m_udp.close();
    m_tcp.close();
    m_workers.shutdownNow();
  }

  private void receiveDatagrams()
  {
    byte[] buffer = new byte[65536];
    while (!m_udp.isClosed())
    {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try
      {
        m_udp.receive(packet);
        log(Arrays.copyOf(packet.getData(), packet.getLength()));
      }
      catch (IOException e)
      {
        // closed
      }
    }
  }

  private void acceptConnections()
  {
    while (!m_tcp.isClosed())
    {
      try
      {
        Socket socket = m_tcp.accept();
        m_workers.execute(() -> readStream(socket));
      }
      catch (IOException e)
      {
        // closed
      }
    }
  }

  private void readStream(Socket socket)
  {
    try (InputStream raw = new BufferedInputStream(socket.getInputStream());
        ObjectInputStream in = new ObjectInputStream(raw))
    {
      while (true)
      {
        logNext(in);
      }
    }
    catch (EOFException e)
    {
      // the client closed the connection
    }
    catch (Exception e)
    {
      System.err.println("LogService: connection ended: " + e);
    }
  }

  public static void main(String[] args) throws Exception
  {
    ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
    config.init();
    LogService service = new LogService(config);
    service.start();
    System.out.println("LogService listening on port " + LogIPFConfigure.getServerPort());
    Thread.currentThread().join();
  }
}
