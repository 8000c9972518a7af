// Stand-in for the access manager's crypto factory (not available on this machine): a SHA-256
// signing session and plain or SSL sockets from the JDK.
package com.norbevia.accman.jcam.crypto;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class CAMFactory
{
  private boolean m_initialized = false;

  public void initialize(byte[] initDocument) throws Exception
  {
    if (initDocument == null || initDocument.length == 0)
    {
      throw new Exception("CAMFactory: empty initialization document");
    }
    m_initialized = true;
  }

  public SigningSession createSigningSession() throws Exception
  {
    if (!m_initialized)
    {
      throw new Exception("CAMFactory: not initialized");
    }
    return new SigningSession();
  }

  public Socket createSocket(String host, int port, boolean secure) throws IOException
  {
    if (secure)
    {
      return SSLSocketFactory.getDefault().createSocket(host, port);
    }
    return new Socket(host, port);
  }
}
