// Stand-in for the core component library's resource counter set (not available on this machine).
// It measures, since its creation, resource 1: elapsed milliseconds and resource 2: CPU
// milliseconds of the creating thread (where the JVM measures it). A set read from a stream holds
// the values the sender measured.
package com.norbevia.cclcorej.util;

import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class CCLResourceCounterSet
{
  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

  private String m_resourceID;
  private final CCLResourceCounterSet m_parent;
  private final long m_startMillis = System.currentTimeMillis();
  private final long m_threadId = Thread.currentThread().getId();
  private final long m_startCpu = THREADS.getThreadCpuTime(m_threadId);
  private long[] m_received;

  public CCLResourceCounterSet()
  {
    this("", null);
  }

  public CCLResourceCounterSet(String resourceID, CCLResourceCounterSet parent)
  {
    m_resourceID = resourceID;
    m_parent = parent;
  }

  public String getResourceID()
  {
    return m_resourceID;
  }

  public String resourceToString(byte type) throws CCLIllegalArgumentException
  {
    long[] values = values();
    if (type < 1 || type > values.length || values[type - 1] < 0)
    {
      throw new CCLIllegalArgumentException("No value for resource type " + type);
    }
    return Long.toString(values[type - 1]);
  }

  private long[] values()
  {
    if (m_received != null)
    {
      return m_received;
    }
    long cpu = THREADS.getThreadCpuTime(m_threadId);
    return new long[] {System.currentTimeMillis() - m_startMillis,
        (cpu < 0 || m_startCpu < 0) ? -1 : (cpu - m_startCpu) / 1000000};
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeUTF(m_resourceID);
    long[] values = values();
    out.writeInt(values.length);
    for (long value : values)
    {
      out.writeLong(value);
    }
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    m_resourceID = in.readUTF();
    long[] values = new long[in.readInt()];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = in.readLong();
    }
    m_received = values;
  }
}
