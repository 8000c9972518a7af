/*
 * Builds database instance elements with dom4j and passes them to
 * LogIPFConfigure.parseDBParameters. It then checks the resulting map: connection string, driver,
 * numeric type and user name. parse() creates the element and url() picks out the connection
 * string. The second test covers a missing server, an unknown type, and a changed template in the
 * shared IPFPropRead properties, which is restored in a finally block.
 */
package com.norbevia.indications.dbstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.TestInstall;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connection strings from the IPFInternal.properties templates. */
public class DbParametersTest
{
  @BeforeClass
  public static void install() throws Exception
  {
    // The install must exist before LogIPFConfigure loads its property templates.
    TestInstall.create();
  }

  /** A database instance element; params are name/value pairs. */
  static Map<String, String> parse(String type, String... params) throws Exception
  {
    // The class attribute carries the database type, and each element gets the same credential, so
    // username is always u.
    StringBuilder xml = new StringBuilder("<crn:instance xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\" class=\""
        + type + "\" name=\"db\">" + TestInstall.param("user", "<credential><username>u</username><password>p</password></credential>"));
    // Parameters come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException when
    // it reads params[i + 1].
    for (int i = 0; i < params.length; i += 2)
      xml.append(TestInstall.param(params[i], params[i + 1]));
    Element element = DocumentHelper.parseText(xml.append("</crn:instance>").toString()).getRootElement();
    return LogIPFConfigure.parseDBParameters(element);
  }

  static String url(String type, String... params) throws Exception
  {
    return parse(type, params).get("connection_string");
  }

  @Test
  public void eachDatabaseTypeGetsItsConnectionString() throws Exception
  {
    // server and servicename fill the thin URL, and the map also reports the driver class, type 1
    // and the user name from the credential.
    Map<String, String> oracle = parse("oracle", "server", "dbhost:1521", "servicename", "ORCL");
    assertEquals("jdbc:oracle:thin:@//dbhost:1521/ORCL", oracle.get("connection_string"));
    assertEquals("oracle.jdbc.OracleDriver", oracle.get("driver"));
    assertEquals("1", oracle.get("type"));
    assertEquals("u", oracle.get("username"));

    // SSLencryptionEnabled=true appends encrypt=true to the SQL Server URL.
    assertEquals("jdbc:sqlserver://h:1433;databaseName=d;encrypt=true",
        url("microsoft", "server", "h:1433", "name", "d", "SSLencryptionEnabled", "true"));
    // The Windows-authentication type adds integratedSecurity=true and needs no SSL parameter.
    assertEquals("jdbc:sqlserver://h:1433;databaseName=d;integratedSecurity=true",
        url("microsoftwinauth", "server", "h:1433", "name", "d"));
    // Without a server, the DB2 URL takes the local form: jdbc:db2:d followed by the fixed option.
    assertEquals("jdbc:db2:d:retrieveMessagesFromServerOnGetMessage=true;", url("db2", "name", "d"));
    // TRUE in capitals still turns on sslConnection, and giving a server switches the URL to the
    // host:port form.
    assertEquals("jdbc:db2://h:50000/d:retrieveMessagesFromServerOnGetMessage=true;sslConnection=true;",
        url("db2", "server", "h:50000", "name", "d", "SSLencryptionEnabled", "TRUE"));
    assertEquals("jdbc:informix-sqli://h:9088/d:DELIMIDENT=y;", url("informix", "server", "h:9088", "name", "d"));
    // The advanced Oracle type uses the specifier as given after @.
    assertEquals("jdbc:oracle:thin:@(DESCRIPTION=x)", url("oracleadvanced", "specifier", "(DESCRIPTION=x)"));
  }

  @Test
  public void missingServerWrongTemplateOrUnknownTypeGiveNoConnectionString() throws Exception
  {
    // Without a server, the microsoft type gives no connection string.
    assertNull(url("microsoft", "name", "d"));
    // An unknown type produces a map without a driver entry.
    assertFalse(parse("sybase", "server", "h").containsKey("driver"));

    // IPFPropRead is static and shared, so the original template is saved here and restored in
    // finally for later tests in the same JVM.
    String template = LogIPFConfigure.IPFPropRead.getProperty("IPFDatabaseoracle");
    LogIPFConfigure.IPFPropRead.setProperty("IPFDatabaseoracle", "jdbc:oracle:thin:@{server}");
    try
    {
      // With this template, the oracle parameters are expected to give no connection string.
      assertNull(url("oracle", "server", "h:1521", "servicename", "S"));
    }
    finally
    {
      LogIPFConfigure.IPFPropRead.setProperty("IPFDatabaseoracle", template);
    }
  }
}
