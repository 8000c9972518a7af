/*
 * Tests indications directly: the columns of the tab-separated toString for audit, access, perf
 * and trace indications, rendering from several threads at once, and the Externalizable round trip
 * of every kind. columns splits with limit -1, and roundTrip writes and reads through object
 * streams, the stream type indications are sent with.
 */
package com.norbevia.indications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rendering, the wire format, the native process id. */
public class IndicationTest
{
  @BeforeClass
  public static void install() throws Exception
  {
    TestInstall.create();
  }

  private static String[] columns(Object ind)
  {
    // Limit -1 keeps trailing empty strings, so a render ending in an empty column still yields
    // its full count.
    return ind.toString().split("\t", -1);
  }

  @SuppressWarnings("unchecked")
  private static <T> T roundTrip(T ind) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(ind);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
    {
      // The cast is unchecked; a wrong type would show only where the result is assigned.
      return (T) in.readObject();
    }
  }

  @Test
  public void auditIndicationRendersBaseColumnsThenOperationAndLogData()
  {
    LogAuditIndication ind = new LogAuditIndication("CMP", 7);
    ind.setLevel(LogAuditIndication.LogAuditService);
    ind.setSessionID("s1");
    ind.setRequestID("r1");
    ind.setOperation(LogAuditIndication.LOGON);
    ind.setLogData("line1\nline2");
    String[] c = columns(ind);

    // 15 columns: base columns 0 to 12, then operation and log data; the newline in the log data
    // becomes a space.
    assertEquals(15, c.length);
    assertEquals(String.valueOf(ProcessHandle.current().pid()), c[1]);
    assertEquals("s1", c[4]);
    assertEquals("r1", c[5]);
    assertEquals("CMP", c[9]);
    assertEquals("7", c[10]);
    // Column 11 holds the level; LogAuditService renders as 1.
    assertEquals("1", c[11]);
    assertEquals("Logon", c[13]);
    assertEquals("line1 line2", c[14]);
  }

  @Test
  public void accessIndicationRendersObjectColumnsBeforeLogDataOnce()
  {
    LogAuditAccessIndication ind = new LogAuditAccessIndication("CMP", 1);
    ind.setLevel(LogIndication.LEVEL3);
    ind.setOperation("Execute");
    ind.setObjectType("Report");
    ind.setObjectPath("/a/b");
    ind.setStatus("Failure");
    ind.setErrorMessage("bad\r\nthing");
    ind.setLogData("data");
    String[] c = columns(ind);

    // Access adds object type, path, status and error message before log data, giving 19; CR and
    // LF each become a space, so bad CR LF thing shows two spaces.
    assertEquals(19, c.length);
    assertEquals("3", c[11]);
    assertEquals("Execute", c[13]);
    assertEquals("Report", c[14]);
    assertEquals("/a/b", c[15]);
    assertEquals("Failure", c[16]);
    assertEquals("bad  thing", c[17]);
    assertEquals("data", c[18]);
  }

  @Test
  public void threadsRenderingAtOnceEachGetTheirOwnTime() throws Exception
  {
    LogAuditIndication[] inds = new LogAuditIndication[4];
    String[] expected = new String[inds.length];
    for (int i = 0; i < inds.length; i++)
    {
      inds[i] = new LogAuditIndication();
      // Times spaced far apart give each indication a different rendered time, so any render
      // mixing state between threads shows as a mismatch.
      inds[i].setTime(i * 400000000000L + i * 7);
      expected[i] = inds[i].toString();
    }
    java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
    Thread[] threads = new Thread[inds.length];
    for (int i = 0; i < threads.length; i++)
    {
      int n = i;
      threads[i] = new Thread(() -> {
        // Each thread renders its own indication 20000 times, counting every mismatch or exception
        // in wrong.
        for (int k = 0; k < 20000; k++)
        {
          try
          {
            if (!expected[n].equals(inds[n].toString()))
              wrong.incrementAndGet();
          }
          catch (RuntimeException e)
          {
            wrong.incrementAndGet();
          }
        }
      });
      threads[i].start();
    }
    for (Thread t : threads)
      t.join();
    assertEquals(0, wrong.get());
  }

  @Test
  public void perfIndicationRendersResourceColumnsEmptyWhereUnmeasured()
  {
    LogPerfIndication ind = new LogPerfIndication("CMP", 1, new LogResourceCounterSet("res", null));
    ind.setClassId("C");
    ind.setMethodId("m");
    ind.setStatus(LogPerfIndication.LogPerfIndication_FINISH);
    String[] c = columns(ind);

    // 27 columns: resource id at 13, a numeric measured value at 14, 16 to 20 empty because those
    // resources were never measured, then class, method, execution id at 24 and status at 25.
    assertEquals(27, c.length);
    assertEquals("res", c[13]);
    assertTrue(c[14].matches("\\d+"));
    for (int i = 16; i <= 20; i++)
      assertEquals("", c[i]);
    assertEquals("C", c[21]);
    assertEquals("m", c[22]);
    assertEquals(ind.getExecutionId(), c[24]);
    assertEquals("FINISH", c[25]);
  }

  /** A caller's value trace indication. */
  static class ValueTrace extends LogTraceIndication implements ILogValueTraceIndication
  {
    public String getName()
    {
      return "queue";
    }

    public String getValue()
    {
      return "42";
    }
  }

  @Test
  public void traceRendersActionNameAndOutOfRangeActionAsUndefined()
  {
    ValueTrace ind = new ValueTrace();
    ind.setMessage("msg");
    ind.setObject("obj");
    ind.setAction(LogTraceIndication.SEND);
    ind.setRequester("me");
    StringBuilder msg = new StringBuilder();
    // render appends to msg; trace columns start at 13 with message, object, action name and
    // requester, then the value's name and value.
    LogValueTraceRenderer.render(msg, ind);
    String[] c = msg.toString().split("\t", -1);

    assertEquals("msg", c[13]);
    assertEquals("obj", c[14]);
    assertEquals("SEND", c[15]);
    assertEquals("me", c[16]);
    assertEquals("queue", c[17]);
    assertEquals("42", c[18]);

    // An action code outside the known set renders as UNDEFINED instead of failing.
    ind.setAction((byte) 99);
    assertEquals("UNDEFINED", ind.getActionString());
  }

  @Test
  public void everyKindSurvivesTheWireIncludingChunkedLongData() throws Exception
  {
    // 100000 characters exceed the 65535 byte limit of one writeUTF, so the data has to cross in
    // chunks.
    String longData = "x".repeat(100000);
    LogAuditAccessIndication access = new LogAuditAccessIndication("CMP", 3);
    access.setSessionID("s");
    access.setObjectPath("/p");
    access.setStatus("Success");
    access.setLogData(longData);
    access.setLoggerName("Audit.x");
    access.setTime();
    LogAuditAccessIndication accessCopy = roundTrip(access);
    assertEquals(access.toString(), accessCopy.toString());
    assertEquals(100000, accessCopy.getLogData().length());

    LogAuditIndication exact = new LogAuditIndication();
    // Exactly 65535 one-byte characters sits right at the writeUTF limit.
    exact.setLogData("y".repeat(65535));
    assertEquals(exact.toString(), roundTrip(exact).toString());

    // three bytes a character: each chunk must still fit in one writeUTF
    LogAuditIndication wide = new LogAuditIndication();
    // 50000 three-byte characters make 150000 bytes, more than two full chunks.
    wide.setLogData("\u20ac".repeat(50000));
    assertTrue(wide.getLogData().equals(roundTrip(wide).getLogData()));

    LogPerfIndication perf = new LogPerfIndication("CMP", 1, new LogResourceCounterSet("res", null));
    perf.setLogData(longData);
    LogPerfIndication perfCopy = roundTrip(perf);
    assertEquals(longData, perfCopy.getLogData());
    // The resource counter set crosses the wire too: its id and measured resource 1 survive, while
    // resource 3, never measured, throws CCLIllegalArgumentException.
    assertEquals("res", perfCopy.getCCLRCS().getResourceID());
    assertTrue(perfCopy.getCCLRCS().resourceToString((byte) 1).matches("\\d+"));
    assertEquals(perf.getExecutionId(), perfCopy.getExecutionId());
    try
    {
      perfCopy.getCCLRCS().resourceToString((byte) 3);
      throw new AssertionError("resource 3 has no value");
    }
    catch (CCLIllegalArgumentException expected)
    {
    }

    LogTraceIndication trace = new LogTraceIndication("CMP", 2);
    trace.setMessage(longData);
    trace.setAction(LogTraceIndication.CALL);
    assertEquals(trace.toString(), roundTrip(trace).toString());
  }
}
