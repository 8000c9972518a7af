// Stand-in for the Windows event log appender (no Windows event log on this machine). Each event
// is appended as one line "source<TAB>category<TAB>message" to the file named by the system
// property nteventlog.file (default: NTEventLog.log in java.io.tmpdir).
package org.apache.log4j.nt;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class NTEventLogAppender
{
  private String m_source = "";
  private String m_file;

  public void setSource(String source)
  {
    m_source = source;
  }

  public void activateOptions()
  {
    m_file = System.getProperty("nteventlog.file", System.getProperty("java.io.tmpdir") + "/NTEventLog.log");
  }

  public synchronized void append(String message, int category)
  {
    try (PrintWriter out = new PrintWriter(new FileWriter(m_file, true)))
    {
      out.println(m_source + "\t" + category + "\t" + message);
    }
    catch (IOException e)
    {
      System.err.println("NTEventLogAppender: cannot write " + m_file + ": " + e);
    }
  }
}
