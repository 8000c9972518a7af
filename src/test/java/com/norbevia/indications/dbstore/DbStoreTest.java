/*
 * Creates audit stores in named in-memory H2 databases, each in the compatibility mode of one
 * database type, and checks schema creation, the JDBC appender, upgrades, refusal of newer stores,
 * server-side setup and connection handling. The tests run in name order and share the static
 * install, IPFPropRead and any H2 database that stays open. Test e redirects the oracle templates
 * to H2 and rewrites cclstartup.xml. The helpers build URLs and factories with fixed H2
 * credentials, and run SQL directly on a store.
 */
package com.norbevia.indications.dbstore;

import static com.norbevia.indications.TestInstall.audit;
import static com.norbevia.indications.TestInstall.instance;
import static com.norbevia.indications.TestInstall.ipf;
import static com.norbevia.indications.TestInstall.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.TestInstall;
import com.norbevia.indications.appenders.LogJDBCAppender;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The audit database on H2, in the mode of each database type. The tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DbStoreTest
{
  /**
   * One install per class; every test writes into it and test e reads its server.log.
   */
  static TestInstall install;

  @BeforeClass
  public static void install() throws Exception
  {
    // The server file appender gives test e a server.log to check.
    install = TestInstall.create(ipf("", TestInstall.serverFile()));
  }

  static String url(String db, String mode)
  {
    // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection closes, so the
    // factory and the query helpers see the same data; for example, url("old", "DB2") gives
    // jdbc:h2:mem:old;DB_CLOSE_DELAY=-1;MODE=DB2.
    return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1" + (mode == null ? "" : ";MODE=" + mode);
  }

  static LogDbStoreFactory factory(String url, int type)
  {
    // The type is passed as a string, and the driver and credentials are always those of H2.
    return LogDbStoreFactory.createFactory("db", url, String.valueOf(type), "org.h2.Driver", "sa", "pw", null, null);
  }

  static List<String> query(String url, String sql) throws SQLException
  {
    List<String> values = new ArrayList<>();
    // Collects the first column of each row as a string, in the order the result set returns them.
    try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
    {
      while (rs.next())
        values.add(rs.getString(1));
    }
    return values;
  }

  static void execute(String url, String sql) throws SQLException
  {
    try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
    {
      s.execute(sql);
    }
  }

  @Test
  public void a_emptyStoresGetTheSchemaOfTheirTypeOnce() throws Exception
  {
    // Each type code is paired with an H2 mode; code 8 runs without one.
    String[][] types = {{"1", "Oracle"}, {"2", "MSSQLServer"}, {"3", "DB2"}, {"8", null}};
    for (String[] type : types)
    {
      String url = url("empty" + type[0], type[1]);
      // A fresh store gets the version 102.006 row and an empty indication table.
      factory(url, Integer.parseInt(type[0])).init();
      assertEquals(List.of("102.006"), query(url, "SELECT PROPVALUE FROM COGIPF_SYSPROPS"));
      assertEquals(List.of("0"), query(url, "SELECT COUNT(*) FROM COGIPF_INDICATION"));
      // A second init on a store that already has the schema must complete without throwing.
      factory(url, Integer.parseInt(type[0])).init();
    }
  }

  @Test
  public void b_jdbcAppenderFromALog4j2FileInsertsEachIndication() throws Exception
  {
    String url = url("file", "Oracle");
    // The appender and its nested factory are declared as plugins in the file, with type 1 on an
    // Oracle-mode database.
    File config = install.write("log4j2.xml", "<Configuration status=\"warn\"><Appenders>"
        + "<LogJDBCAppender name=\"db\"><LogDbStoreFactory Name=\"db\" URL=\"" + url + "\" DatabaseType=\"1\" "
        + "Driver=\"org.h2.Driver\" User=\"sa\" Password=\"pw\"/></LogJDBCAppender></Appenders><Loggers>"
        + "<Logger name=\"Audit\" level=\"info\"><AppenderRef ref=\"db\"/></Logger>"
        + "<Root level=\"off\"/></Loggers></Configuration>");
    assertTrue(LogIPFControl.initialize(config.getPath()));
    LogAuditIndication ind = audit("to the database");
    ind.setSessionID("s1");
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(ind);

    // One row per indication: logger name, level 1, component CMP from TestInstall.audit, the
    // session ID and the full indication text.
    assertEquals(List.of("Audit|1|CMP|s1|" + ind),
        query(url, "SELECT LOGGERNAME || '|' || LOG_LEVEL || '|' || COMPONENTID || '|' || SESSIONID || '|' || INDICATION FROM COGIPF_INDICATION"));
  }

  @Test
  public void c_olderStoreRunsTheUpgradeChain() throws Exception
  {
    // A DB2-mode store recorded at version 101.003 starts the chain.
    String url = url("old", "DB2");
    execute(url, "CREATE TABLE COGIPF_SYSPROPS (PROPNAME VARCHAR(255), PROPVALUE VARCHAR(255))");
    execute(url, "INSERT INTO COGIPF_SYSPROPS VALUES ('IPFStoreVersion', '101.003')");
    // The later step is written first: the chain must follow the version pairs in the file names
    // (101.003 to 101.005 to 102.006), not the order in which files were written.
    install.write("configuration/schemas/logging/db2/LS_dbUpgrade101_005-to-102_006_db2.sql",
        "-- second step\nCREATE TABLE STEP2 (A INTEGER);\n\nINSERT INTO STEP2 SELECT COUNT(*) FROM STEP1;\n");
    // ${step.value} is filled from the system property, which is set before init runs the scripts.
    install.write("configuration/schemas/logging/db2/LS_dbUpgrade101_003-to-101_005_db2.sql",
        "CREATE TABLE STEP1 (A INTEGER);\n\nINSERT INTO STEP1 VALUES (${step.value});\n");
    System.setProperty("step.value", "7");

    factory(url, 3).init();
    assertEquals(List.of("102.006"), query(url, "SELECT PROPVALUE FROM COGIPF_SYSPROPS"));
    // STEP1 holds 7 from the substituted property, and STEP2 counted one row in STEP1, which
    // proves the first step ran before the second.
    assertEquals(List.of("7"), query(url, "SELECT A FROM STEP1"));
    assertEquals(List.of("1"), query(url, "SELECT A FROM STEP2"));
  }

  @Test
  public void d_newerStoreFailsAndGetsNoAppender() throws Exception
  {
    String url = url("new", "Oracle");
    execute(url, "CREATE TABLE COGIPF_SYSPROPS (PROPNAME VARCHAR(255), PROPVALUE VARCHAR(255))");
    // Version 103.000 is newer than the 102.006 this code creates.
    execute(url, "INSERT INTO COGIPF_SYSPROPS VALUES ('IPFStoreVersion', '103.000')");
    try
    {
      factory(url, 1).init();
      fail("a newer store must not be used");
    }
    catch (Exception expected)
    {
    }
    // When the factory's init fails, no appender is created and null is returned.
    assertNull(LogJDBCAppender.createAppender("db", null, factory(url, 1)));
  }

  @Test
  public void e_serverInitDatabaseInstanceAndConnectionAudits() throws Exception
  {
    LogIPFConfigure.IPFPropRead.setProperty("IPFDbDriveroracle", "org.h2.Driver");
    LogIPFConfigure.IPFPropRead.setProperty("IPFDatabaseoracle", "jdbc:h2:{server}/{name}");
    String url = "jdbc:h2:mem:srv/audit;DB_CLOSE_DELAY=-1;MODE=Oracle";
    // cclstartup.xml gains an ipf_database instance that wraps one oracle instance; its
    // servicename carries the H2 options.
    install.write("configuration/cclstartup.xml", "<crn:parameters xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\">"
        + ipf("", TestInstall.serverFile(), instance("ipf_database", "db", "<crn:instances>"
            + instance("oracle", "o", param("user", "<credential><username>sa</username><password>pw</password></credential>"),
                param("server", "mem:srv"), param("servicename", "audit;DB_CLOSE_DELAY=-1;MODE=Oracle"))
            + "</crn:instances>")) + "</crn:parameters>");
    ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
    config.init();
    // serverInit reads the database instance from the configuration and routes the server.Audit
    // logger to that store.
    LogIPFConfigure.serverInit(config);

    LogTypedLogger.getInstance("server.Audit", LogAuditIndication.class).log(audit("server side"));
    // The new store holds exactly the one indication just logged.
    assertEquals(List.of("server.Audit"), query(url, "SELECT LOGGERNAME FROM COGIPF_INDICATION"));

    // A successful connection is itself audited, which appears as the second line of server.log.
    LogDBConnection connecting = new LogDBConnection();
    connecting.setURL(url);
    connecting.setType(1);
    connecting.setUser("sa");
    connecting.setPassword("pw");
    connecting.getConnection();
    List<String> lines = install.lines("logs/server.log", 2);
    // The line records logger, action, operation, URL and Success as tab-separated fields.
    assertTrue(lines.get(1).contains("\tserver.Audit.IPF\tExecute\tAuditDatabaseConnection\t" + url + "\tSuccess\t"));

    LogDBConnection failing = new LogDBConnection();
    // IFEXISTS=TRUE stops H2 from creating a missing database, so the connection fails with
    // SQLException.
    failing.setURL("jdbc:h2:mem:none;IFEXISTS=TRUE");
    failing.setType(1);
    try
    {
      failing.getConnection();
      fail("the store does not exist");
    }
    catch (SQLException expected)
    {
    }
    lines = install.lines("logs/server.log", 3);
    // The failure line carries a generic message followed by a parameters element.
    assertTrue(lines.get(2).contains("\tFailure\tThe log server encountered an error.\t<parameters>"));
  }

  @Test
  public void f_connectionProblemsDropTheConnection() throws Exception
  {
    LogDBConnection oracle = new LogDBConnection(true);
    oracle.setType(LogDbStoreFactory.LogOracleDB);
    // For Oracle, SQLState 08006, vendor code 17002 and state 61000 count as connection problems,
    // while syntax state 42000 does not.
    assertTrue(oracle.isConnectionProblem(new SQLException("lost", "08006")));
    assertTrue(oracle.isConnectionProblem(new SQLException("io", null, 17002)));
    assertTrue(oracle.isConnectionProblem(new SQLException("ora", "61000")));
    assertTrue(!oracle.isConnectionProblem(new SQLException("syntax", "42000")));

    LogDBConnection db2 = new LogDBConnection(true);
    db2.setType(LogDbStoreFactory.LogDb2DB);
    assertTrue(db2.isConnectionProblem(new SQLException("rollback", "40003")));
    // For DB2, state 07003 counts only with vendor code -518; the same state with -1 does not.
    assertTrue(db2.isConnectionProblem(new SQLException("stmt", "07003", -518)));
    assertTrue(!db2.isConnectionProblem(new SQLException("stmt", "07003", -1)));

    oracle.setURL(url("drop", "Oracle"));
    oracle.setUser("sa");
    oracle.setPassword("pw");
    Connection connection = oracle.getConnection();
    // A non-connection error returns the same connection, while a connection problem returns null,
    // and the next getConnection opens a fresh one.
    assertSame(connection, oracle.parseException("Failure: insert", new SQLException("syntax", "42000")));
    assertNull(oracle.parseException("Failure: insert", new SQLException("lost", "08006")));
    assertNotNull(oracle.getConnection());

    oracle.closeConnection();
    // After closeConnection, getConnection returns an open connection again.
    assertTrue(!oracle.getConnection().isClosed());
  }
}
