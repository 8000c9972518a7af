/*
 * The line counts chain across tests: b leaves one audit line, c three, e nine, and f counts on
 * from there, so the tests pass only in name order against the one install initialized in
 * initialize().
 */
package com.norbevia.indications;

import static com.norbevia.indications.TestInstall.audit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.indications.convert.LogAuditTypedLogger;
import com.norbevia.indications.testsupport.UtilsForTestUseOnly;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * After LogIPFControl.initialize(): session ids, the default audit file, the fan-out logger,
 * error messages, the internal log. The tests run in name order.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class LogIPFControlTest
{
  /**
   * Relative to the install directory; every audit line these tests write lands here.
   */
  static final String AUDIT_FILE = "logs/cogaudit_log4j2_default.log";
  static TestInstall install;

  @BeforeClass
  public static void initialize() throws Exception
  {
    install = TestInstall.create(TestInstall.param("serverLocale", "en_US"));
    assertTrue(LogIPFControl.initialize());
  }

  /**
   * Uppercase hex SHA-256 of the UTF-8 bytes, the form a hashed passport session id takes.
   */
  static String hex(String text) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
      sb.append(String.format("%02X", b));
    return sb.toString();
  }

  @Test
  public void a_passportSessionIdsAreHashedOthersKept() throws Exception
  {
    LogAuditIndication ind = audit("");
    ind.setSessionID("101:passport");
    // A passport id is stored as f:1: plus its hash and rendered as the bare hash;
    // generateSessionID with a false flag gives the f:0: prefix.
    assertEquals("f:1:" + hex("101:passport"), ind.getSessionID());
    assertEquals(hex("101:passport"), ind.getRenderedSessionID());

    assertEquals("f:0:" + hex("010:p"), LogIPFControl.generateSessionID("010:p", new boolean[] {false}));

    // An id the code does not treat as a passport is returned unchanged.
    ind.setSessionID("100:not-a-passport");
    assertEquals("100:not-a-passport", ind.getSessionID());
  }

  @Test
  public void b_auditIndicationWritesOneLineToTheDefaultFile() throws Exception
  {
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(audit("one"));
    List<String> lines = install.lines(AUDIT_FILE, 1);
    assertEquals(1, lines.size());
    // The rendered line ends with the logger name, an empty column and the log data.
    assertTrue(lines.get(0).endsWith("\tAudit\t\tone"));
    // String implements no indication interface, so no logger is created.
    assertNull(LogTypedLogger.getInstance("Audit", String.class));
  }

  @Test
  public void c_auditTypedLoggerWritesToLegacyAndNewLogger() throws Exception
  {
    LogAuditTypedLogger logger = new LogAuditTypedLogger("Audit.Admin.CAM.x", LogAuditIndication.class);
    logger.log(audit("two"));
    // One log call adds two lines: the legacy logger's name gets cms inserted after Audit.Admin,
    // the new logger keeps the name as given.
    List<String> lines = install.lines(AUDIT_FILE, 3);
    assertEquals(3, lines.size());
    assertTrue(lines.get(1).endsWith("\tAudit.Admin.cms.CAM.x\t\ttwo"));
    assertTrue(lines.get(2).endsWith("\tAudit.Admin.CAM.x\t\ttwo"));
  }

  @Test
  public void d_errorMessagesComeFromTheLogBundle()
  {
    assertEquals("Logging could not be initialized.", LogIPFControl.getErrMsg(LogIPFControl.ERR_LOG_INIT));
    assertEquals("The log server could not create the audit database.",
        LogIPFControl.getErrMsg(LogIPFControl.ERR_LOGSERVER_DB_CREATION));
    // A code with no message yields null.
    assertNull(LogIPFControl.getErrMsg((short) 7));
  }

  @Test
  public void e_internalLogAndLevelChange() throws Exception
  {
    LogIPFLog.error("internal message");
    assertTrue(install.lines("logs/ipfInternal_java_default.log", 1).get(0).contains("internal message"));

    // At OFF the dropped indication writes nothing; at FATAL the audit indication still passes, so
    // the file grows from 3 to 4 lines.
    UtilsForTestUseOnly.setLevel("Audit", Level.OFF);
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(audit("dropped"));
    UtilsForTestUseOnly.setLevel("Audit", Level.FATAL);
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(audit("kept"));
    List<String> lines = install.lines(AUDIT_FILE, 4);
    assertEquals(4, lines.size());
    assertTrue(lines.get(3).endsWith("kept"));

    // TRACE lets it through too, making 5 lines.
    UtilsForTestUseOnly.setLevel("Audit", Level.TRACE);
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(audit("traced"));
    lines = install.lines(AUDIT_FILE, 5);
    assertEquals(5, lines.size());
    assertTrue(lines.get(4).endsWith("traced"));

    // the fan-out logger's debug keeps the cause in both loggers
    new LogAuditTypedLogger("Audit", LogAuditIndication.class).debug("with cause", new Exception("the cause"));
    // Each logger writes the message and the exception's first line, so each text appears exactly
    // twice.
    lines = install.lines(AUDIT_FILE, 9);
    assertEquals(2, lines.stream().filter("with cause"::equals).count());
    assertEquals(2, lines.stream().filter("java.lang.Exception: the cause"::equals).count());
  }

  @Test
  public void f_stopIsReferenceCounted() throws Exception
  {
    // Counts the lines already there so the assertion holds whatever earlier tests wrote.
    int before = install.lines(AUDIT_FILE, 0).size();
    assertTrue(LogIPFControl.initialize());
    // The second initialize pairs with this stop, so logging stays up and the still line is
    // written.
    LogIPFControl.stop();
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(audit("still"));
    assertEquals(before + 1, install.lines(AUDIT_FILE, before + 1).size());

    // The stop matching the first initialize ends logging; configure then returns false for a
    // fresh configuration.
    LogIPFControl.stop();
    assertFalse(LogIPFControl.configure(com.norbevia.cclcfgapi.CCLConfigurationFactory.createConfiguration()));
  }
}
