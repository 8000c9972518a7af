package com.norbevia.indications.dbstore;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogTypedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 *
 * LogDbStoreFactory - The logging DB class.
 */
@Plugin(name = "LogDbStoreFactory", category = "Core", elementType = "appender", printObject = true)
public class LogDbStoreFactory {
	// Only retry 5-time
	private static final int NUM_OF_RETRIES = 5;

	private String m_dbURL = "";

	/**
	 * These codes are the values accepted for the DatabaseType attribute.
	 */
	public static final int LogOracleDB = 1;
	public static final int LogMSSQLDB = 2;
	public static final int LogDb2DB = 3;
	public static final int LogOracleAdvancedDB = 4;

	public static final int LogMSSQLWinAuthDB = 7;
	public static final int LogInformixDB = 8;
	// Oracle DB connection with Kerberos
	public static final int LogOracleKerberosDB = 9;

	public static final String JDBC4DriverType = "JDBC4";
	public static final String SUN_JDBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

	// Folder of schema files
	private static final String m_ipfSchemaFolder = "../configuration/schemas/logging/";

	private static final String DB_PARM_VERSION = "IPFStoreVersion";

	/**
	 * This is the version written to COGIPF_SYSPROPS after an upgrade. An upgrade chain must end
	 * at a file whose target is this value written as 102_006.
	 */
	private static final String DB_VERSION = "102.006";
	private static final String SCRIPT_SQL_COMMENT = "--";

	/**
	 * This is static, so all factories share one parameter set, and each init re-initializes it.
	 */
	private static LogDbStoreScriptParameters m_scriptParameters = new LogDbStoreScriptParameters();
	private int m_dbType = 0;
	private String m_dbTypeName = "";
	private String m_dbStoreVersion = "";

	// Is the schema initialized
	private boolean m_dbInited_ = false;

	// DB Adapter layer
	protected Connection m_conn = null;

	protected LogDBConnection m_logConnection = null;

	@PluginFactory
	public static LogDbStoreFactory createFactory(
			@PluginAttribute("Name") String strLogDbName,
			@PluginAttribute("URL") String strJdbcUrl,
			@PluginAttribute("DatabaseType") String strDbType,
			@PluginAttribute("Driver") String strJdbcDriver,
			@PluginAttribute("User") String strJdbcUsr,
			@PluginAttribute("Password") String strJdbcPwd,
			@PluginAttribute("LoginEntryName") String strLoginEntryName,
			@PluginAttribute("Properties") Properties jdbcProps) {
		LogDbStoreFactory aLogDbObj = new LogDbStoreFactory();
		aLogDbObj.setURL(strJdbcUrl);
		aLogDbObj.setDriver(strJdbcDriver);
		// DatabaseType must be a decimal integer. Null or non-numeric text throws
		// NumberFormatException. Values other than the Log*DB codes leave the type name empty.
		aLogDbObj.setType(Integer.parseInt(strDbType));
		aLogDbObj.setUser(strJdbcUsr);
		aLogDbObj.setPassword(strJdbcPwd);
		aLogDbObj.setLoginEntryName(strLoginEntryName);
		// A null Properties attribute is skipped, so the connection keeps its own settings.
		if (jdbcProps != null) {
			aLogDbObj.setAdvancedProperties(jdbcProps);
		}

		return aLogDbObj;
	}

	/**
	 * LogDbStoreFactory Constructor
	 */
	public LogDbStoreFactory() {
		m_dbInited_ = false;

		m_logConnection = new LogDBConnection(false);
	}

	public static LogDbStoreScriptParameters getScriptParameters() {
		return m_scriptParameters;
	}

	public void setURL(String newURL) {
		m_logConnection.setURL(newURL);
	}

	public void setUser(String newUser) {
		m_logConnection.setUser(newUser);
	}

	public void setPassword(String newPassword) {
		m_logConnection.setPassword(newPassword);
	}

	public void setType(int newDB) {
		m_logConnection.setType(newDB);
		m_dbType = newDB;
	}

	public void setLoginEntryName(String loginEntryName) {
		m_logConnection.setLoginEntryName(loginEntryName);
	}

	public void setAdvancedProperties(Properties props) {
		m_logConnection.setAdvancedProperties(props);
	}

	/**
	 *
	 * Close the DB connection.
	 *
	 * @exception Exception
	 *                Failure to close DB connection.
	 */
	protected void closeConnection() throws Exception {
		try {
			m_logConnection.closeConnection();
			m_conn = null;
		} catch (SQLException e) {
			LogIPFLog.error(
					"LogDbStoreFactory::closeConnection() - Error closing connection "
							+ e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Get the DB connection, establishing it on first use.
	 */
	protected Connection getConnection() throws SQLException {
		// The connection obtained is cached and used by init and by every script run, until
		// closeConnection.
		if (m_conn == null) {
			m_conn = m_logConnection.getConnection();
		}

		return m_conn;
	}

	public LogDBConnection getLogConnection() {
		return m_logConnection;
	}
	


	/**
	 *
	 * init() - Initializes Log Store.
	 *
	 * This funciton must be called to intialize the Log Store. It should be
	 * called once and only once as soon as the instance of LogDbStoreFactory is
	 * created.
	 *
	 * @exception Exception
	 *                if Log Store can not be initialized
	 */
	public synchronized void init() throws Exception {
		// This is synchronized and the flag is set only after success, so repeated calls do
		// nothing once init has succeeded and a failed init can be retried.
		if (m_dbInited_) {
			return;
		}

		// Verify variables.
		m_logConnection.checkDBConnParams();

		// Check if the DB can be connected.
		try {
			getConnection();
		} catch (Exception e) {
			LogIPFLog.error("LogDbStoreFactory::init() - Failed to connect to "
					+ m_dbURL, e);
			throw e;
		}

		// A null connection with no exception ends init without setting m_dbInited_, so a later
		// init call tries again.
		if (m_conn == null) {
			LogIPFLog.error("LogDbStoreFactory::init() - NULL DB connection");
			return;
		}

		// Init the DB names of current type
		getDBTypeName();

		// Initiate the dynamic script parameters
		getScriptParameters().initialize();

		// Check if the database exists
		if (isDatabaseEmpty()) {
			// getDBTypeName must already have run, because the script folder and file name come
			// from m_dbTypeName.
			initDatabase();
		} else {
			// isDatabaseEmpty has just loaded m_dbStoreVersion from COGIPF_SYSPROPS.
			// databaseRequiresUpgrade and the upgrade file search both depend on it, so this order
			// must stay.
			if (true == databaseRequiresUpgrade()) {
				upgradeDatabase();
			}
		}

		m_dbInited_ = true;
		LogIPFLog.debug("LogDbStoreFactory::init() - succeed.");
	}

	// Init the DB names of current type
	private void getDBTypeName() throws Exception {
		// m_dbTypeName selects both the schema subfolder and the script file suffix, so its values
		// must match names on disk. An unknown type gives "".
		if (isOracle()) {
			m_dbTypeName = "oracle";
		}
		// DB2 or DB2 zOS
		else if (m_dbType == LogDb2DB) {
			try {
				if (null != m_conn) {
					DatabaseMetaData dbInfo = m_conn.getMetaData();
					String dbTypeName = dbInfo.getDatabaseProductName();

					// An empty product name whose driver name does not start with "IBM DB2" leaves
					// m_dbTypeName unchanged.
					if (0 == dbTypeName.length()) {

						// Extra test for com.ibm.db2.jdbc.app.DB2Driver
						String driverName = dbInfo.getDriverName();

						if (driverName.startsWith("IBM DB2")) {
							m_dbTypeName = "db2";
						}
					} else if (dbTypeName.equalsIgnoreCase("DB2")) {
						m_dbTypeName = "db2zOS";
					} else {
						// Assume the DB2 version is DB2 Linux/UNIX/Windows
						m_dbTypeName = "db2";
					}
				}
			} catch (SQLException e) {
				LogIPFLog
						.error(
								"LogDbStoreFactory::getDBTypeName() - can not get meta data to figure out DB2 type (db2zOS or db2).",
								e);
				throw e;
			}
		}
		// MSSQL, also with Windows Authentication
		else if ((m_dbType == LogMSSQLDB) || (m_dbType == LogMSSQLWinAuthDB)) {
			m_dbTypeName = "mssql";
		} else if (m_dbType == LogInformixDB) //informix dynamic server
		{
			m_dbTypeName = "informix";
		} else {
			m_dbTypeName = "";
		}
	}

	/**
	 * isOracle - check db type to see if it is oracle or not
	 *
	 * @return boolean - return true if it is oracle otherwise false
	 */
	private boolean isOracle() {
		return (m_dbType == LogOracleDB) || (m_dbType == LogOracleAdvancedDB)
				|| (m_dbType == LogOracleKerberosDB);
	}

	private void initDatabase() throws Exception {
		// run the init script
		executeCreateScript(m_conn, getInitScript());
	}

	private File getInitScript() throws Exception {
		// LS_dbInit_<db type>.sql
		String schemaCreateFileName = "";
		StringBuffer fileName = new StringBuffer(80);

		// name: ../configuration/schemas/logging/<folder>/<file>

		// Folder name
		String folderName = m_dbTypeName;
		// The file suffix keeps "mssql" while the folder is "sqlserver". Example:
		// "../configuration/schemas/logging/sqlserver/LS_dbInit_mssql.sql".
		if (m_dbTypeName.equalsIgnoreCase("mssql")) {
			folderName = "sqlserver";
		}

		fileName.append(m_ipfSchemaFolder).append(folderName).append("/");
		fileName.append("LS_dbInit_");
		fileName.append(m_dbTypeName);
		fileName.append(".sql");

		try {
			ICCLConfiguration tmpConf = CCLConfigurationFactory
					.createConfiguration();
			tmpConf.init();
			schemaCreateFileName = tmpConf.resolveEffectivePath(fileName
					.toString());
		} catch (CCLConfigurationException e) {
			LogIPFLog
					.error(
							"LogDbStoreFactory::getInitScript() - Failed to initialize  ICCLConfiguration",
							e);
			throw e;
		}

		File scriptFile = new File(schemaCreateFileName);
		if (scriptFile.exists() == true) {
			return scriptFile;
		} else {
			throw new Exception(
					"LogDbStoreFactory::getInitScript() - Failed to retrieve "
							+ schemaCreateFileName);
		}
	}

	private void upgradeDatabase() throws Exception {
		LogIPFLog
				.debug("LogDbStoreFactory::upgradeDatabase() - LogServer database requires upgrade");
		File[] upgradeFiles = getUpgradeFiles();

		// The loop stops at the first null slot, which follows the last script of the chain.
		// Scripts run in chain order.
		for (int i = 0; (i < upgradeFiles.length) && (upgradeFiles[i] != null); i++) {
			executeUpdateScript(m_conn, upgradeFiles[i],
					"com.norbevia.indications.dbstore.LogDbStoreUpgrade");
		}

		// Update the DB version number
		boolean inTransaction = false;
		// This is reached only after every upgrade script ran without an exception, so the stored
		// version is raised only after the complete chain.
		Statement stmt = null;

		try {
			stmt = m_conn.createStatement();
			m_conn.setAutoCommit(false);
			inTransaction = true;

			// Delete and insert commit together, so after a rollback the old version row is still
			// in place rather than removed.
			stmt.executeUpdate("delete from COGIPF_SYSPROPS where PROPNAME='"
					+ DB_PARM_VERSION + "'");

			stmt.executeUpdate("insert into COGIPF_SYSPROPS "
					+ "(PROPNAME, PROPVALUE) values ('" + DB_PARM_VERSION
					+ "', '" + DB_VERSION + "')");

			m_conn.commit();
			inTransaction = false;

			// Autocommit is restored on both paths because the same cached connection is reused
			// afterwards.
			m_conn.setAutoCommit(true);
		} catch (SQLException ex) {
			LogIPFLog.warn(
					"LogDbStoreFactory::upgradeDatabase() - SQLException", ex);

			try {
				if (inTransaction) {
					m_conn.rollback();
				}

				m_conn.setAutoCommit(true);
			} catch (SQLException ex2) {
				LogIPFLog.warn(
						"LogDbStoreFactory::upgradeDatabase() - SQLException",
						ex2);
			}

			// We have failure
			throw ex;
		} finally {
			LogDbStoreUtil.safeCloseStatement(stmt);
		}
	}

	// Add Audit log if DB upgrade is required
	public boolean databaseRequiresUpgrade() throws Exception {
		// Versions are compared as text first and then as floats. Example: "101.003" parses below
		// "102.006" and needs an upgrade. A store newer than DB_VERSION throws, and a non-numeric
		// stored version throws NumberFormatException.
		if (m_dbStoreVersion.equals(DB_VERSION)) {
			LogIPFLog.debug("LogDbStoreFactory::databaseRequiresUpgrade() - "
					+ "LogServer DB up-to-date [" + DB_VERSION + "]");

			return false;
		}

		// DB version string compare
		if (Float.parseFloat(m_dbStoreVersion) > Float.parseFloat(DB_VERSION)) {
			throw new Exception(
					"LogDbStoreFactory::databaseRequiresUpgrade() - "
							+ "NorbeviaIPF.jar requires upgrade from " + "version "
							+ DB_VERSION + " to version " + m_dbStoreVersion
							+ " or newer");
		}

		// context string
		LogTypedLogger serverLogger = LogTypedLogger.getInstance("Audit",
				LogAuditAccessIndication.class);
		
		
		// Every call that returns true writes this audit record, and it is written before any
		// upgrade script runs.
		if (null != serverLogger) {
			StringBuffer buffer = new StringBuffer(160);

			buffer.append("<parameters>");

			buffer.append("<item name=\"OLD_VERSION\"><![CDATA[");
			buffer.append(m_dbStoreVersion);
			buffer.append("]]></item>");
			buffer.append("<item name=\"NEW_VERSION\"><![CDATA[");
			buffer.append(DB_VERSION);
			buffer.append("]]></item>");

			buffer.append("</parameters>");

			// Get logerver build number by reflection
			int buildNum = 0;

			// Any failure here, such as a missing class or method or a failed invoke, leaves
			// buildNum at 0, and the audit record is still written.
			try {
				Class c = Class.forName("com.norbevia.logserver.Version");

				Method m = c.getDeclaredMethod("getMajorBuild");
				buildNum = ((Integer) m.invoke(c)).intValue();
			} catch (Exception e) {
				// not important
				LogIPFLog
						.debug(
								"LogDbStoreFactory::databaseRequiresUpgrade() - Exception when get logerver build number",
								e);
			}
			LogAuditAccessIndication dbStatusIndication = new LogAuditAccessIndication(
					"LOGSV", buildNum);

			dbStatusIndication.setLevel(LogAuditAccessIndication.LogAuditService);

			dbStatusIndication.setOperation("Upgrade");
			dbStatusIndication.setObjectType("Schema");
			dbStatusIndication.setObjectPath(m_dbURL);
			dbStatusIndication.setStatus("Success");
			dbStatusIndication.setLogData(buffer.toString());
			serverLogger.log(dbStatusIndication);
		}

		return true;
	}

	public boolean isDatabaseEmpty() throws Exception {
		return isDatabaseEmpty(m_conn);
	}

	public boolean isDatabaseEmpty(Connection conn) throws Exception {
		ResultSet rs = null;
		Statement selIpfObjects = null;
		int numOfRetries;
		try {
			selIpfObjects = conn.createStatement();
			numOfRetries = NUM_OF_RETRIES;
		} // try
		catch (SQLException ex) {
			LogIPFLog
					.warn(
							"LogDbStoreFactory::isDatabaseEmpty() - "
									+ "SQLException when calling m_conn.createStatement():",
							ex);
			throw ex;
		}

		while (true) {

			try {
				// Make use of COGIPF_SYSPROPS to detect db version number
				rs = selIpfObjects
						.executeQuery("SELECT PROPVALUE FROM COGIPF_SYSPROPS");

				if (rs.next()) {

					LogIPFLog
							.debug("LogDbStoreFactory::isDatabaseEmpty() - "
									+ "Database exists");
					// Set the current db version string to m_dbStoreVersion
					m_dbStoreVersion = rs.getString(1);
					// Dump out existing db version
					LogIPFLog.debug("LogDbStoreFactory::isDatabaseEmpty() - "
							+ "Existing LogServer db version is: "
							+ m_dbStoreVersion);

					return false;
				}

				else {
					LogIPFLog.error(
							"LogDbStoreFactory::isDatabaseEmpty() - "
									+ "Corrupted COGIPF_SYSPROPS table in the logging DB");

					// A COGIPF_SYSPROPS table with no rows is not treated as empty. Init fails
					// instead of running the create script over existing tables.
					throw new Exception(
							"LogDbStoreFactory::isDatabaseEmpty() - "
									+ "Failed to read LogServer Database props");
				}
			}// try
			catch (SQLException ex) {
				// Any SQLException from the query is read as a missing table, and the store is
				// then reported empty.
				LogIPFLog.debug(
						"LogDbStoreFactory::isDatabaseEmpty() - "
								+ "No such table: COGIPF_SYSPROPS ", ex);

				// the database does not have the logging tables
				if (--numOfRetries != 0) {
					return true;
				}
			}
		}
	}

	/**
	 * Executes a SQL create script.
	 *
	 * @param Connection
	 *            con - a connection used to execute the script
	 * @param File
	 *            scriptFile - SQL batch script that creates the schema
	 * @exception Exception
	 *                Fail
	 */
	private void executeCreateScript(Connection con, File scriptFile)
			throws Exception {
		Statement stmt = null;
		boolean inTransaction = false;
		StringBuffer currentBatch;
		currentBatch = new StringBuffer(255);

		BufferedReader script = null;
		if (scriptFile.exists() == false) {
			LogIPFLog
					.debug("LogDbStoreFactory::executeCreateScript() - missing scripts");
			throw new Exception(
					"LogDbStoreFactory::executeCreateScript() - "
							+ "Missing LogServer database creation scripts");
		}

		try {
			script = new BufferedReader(new InputStreamReader(
					new FileInputStream(scriptFile)));

			String currentLine;
			stmt = con.createStatement();

			// The whole create script runs in one transaction, and any failure rolls back the
			// statements already run.
			con.setAutoCommit(false);
			inTransaction = true;

			// Statements are separated by lines that are empty or only whitespace. A line is
			// dropped as a comment only when "--" starts at column 0, so an indented "--" line is
			// kept as SQL.
			while ((currentLine = script.readLine()) != null) {
				if (currentLine.trim().length() > 0) {
					// Skip the commented lines
					if (currentLine.indexOf(SCRIPT_SQL_COMMENT) == 0) {
						continue;
					}

					// replace the parameter tags in the script
					currentLine = getScriptParameters().replaceAllParameters(
							currentLine);

					currentBatch.append(currentLine);
					currentBatch.append("\n");
				} else {
					// process batch command if line is only whitespace
					if (currentBatch.length() > 0) {
						String currentCommand = currentBatch.toString();

						currentCommand = makeConformedSqlStatement(currentCommand);

						stmt.execute(currentCommand);
						currentBatch.setLength(0);
					}
				}
			}

			// Process last batch command if there is one and it hasn't been
			// processed yet
			if (currentBatch.length() > 0) {
				stmt.execute(currentBatch.toString());
				currentBatch.setLength(0);
			}

			// If everything ran ok, commit the transaction
			con.commit();
			inTransaction = false;

			con.setAutoCommit(true);
		} catch (Exception ex) {
			// currentBatch still holds the failing statement here, because it is cleared only
			// after execute returns.
			LogIPFLog.error(
					"LogDbStoreFactory::executeCreateScript() - "
							+ " exception executing "
							+ currentBatch.toString(), ex);
			try {
				if (inTransaction) {
					con.rollback();
				}
				con.setAutoCommit(true);
			} catch (SQLException ex2) {
				LogIPFLog
						.error(
								"LogDbStoreFactory::executeCreateScript() - "
										+ " exception executing con.rollback() ",
								ex2);
			}
			throw ex;
		} finally {
			LogDbStoreUtil.safeCloseStatement(stmt);

			if (script != null) {
				script.close();
			}
		}
	}

	/**
	 * Executes a SQL update script.
	 *
	 * This differs from executeCreateScript because this will handle IPF
	 * specific update specific commands.
	 *
	 * @param Connection
	 *            con - a connection used to execute the script
	 * @param File
	 *            scriptFile - SQL batch script that creates the schema
	 * @exception Exception
	 *                Fail
	 */
	private void executeUpdateScript(Connection con, File scriptFile,
			String codeBase) throws Exception {
		Statement stmt = null;
		StringBuffer currentBatch;
		currentBatch = new StringBuffer(255);

		BufferedReader script = null;

		if (scriptFile.exists() == false) {
			LogIPFLog
					.debug("LogDbStoreFactory::executeUpdateScript() -  execption: missing scripts");
			throw new Exception(
					"LogDbStoreFactory::executeUpdateScript() -  "
							+ "Missing LogServer database creation scripts");
		}

		// No transaction is opened here. Statements run under whatever autocommit mode the
		// connection is in, so earlier ones stay applied if a later one fails.
		try {
			script = new BufferedReader(new InputStreamReader(
					new FileInputStream(scriptFile)));

			String currentLine;
			stmt = con.createStatement();
			while ((currentLine = script.readLine()) != null) {
				if (currentLine.trim().length() > 0) {
					// Skip the commented lines
					if (currentLine.indexOf(SCRIPT_SQL_COMMENT) == 0) {
						continue;
					}

					// replace the parameter tags in the script
					currentLine = getScriptParameters().replaceAllParameters(
							currentLine);

					currentBatch.append(currentLine);
					currentBatch.append("\n");
				} else {
					// process batch command if line is only whitespace
					if (currentBatch.length() > 0) {
						String currentCommand = currentBatch.toString();

						currentCommand = makeConformedSqlStatement(currentCommand);

						// A batch starting with "!" is not SQL. It names an executor class and its
						// arguments.
						if (currentCommand.charAt(0) == '!') {
							executeScriptCommand(con, codeBase, currentCommand
									.substring(1));
						} else {
							stmt.execute(currentCommand);
						}
						currentBatch.setLength(0);
					}
				}
			}

			// Process last batch command if there is one and it hasn't been
			// processed yet
			if (currentBatch.length() > 0) {
				String currentCommand = currentBatch.toString();

				if (currentCommand.charAt(0) == '!') {
					executeScriptCommand(con, codeBase, currentCommand
							.substring(1));
				} else {
					stmt.execute(currentBatch.toString());
				}
				currentBatch.setLength(0);
			}
		} catch (Exception ex) {
			LogIPFLog.error(
					"LogDbStoreFactory::executeUpdateScript() -  "
							+ "exceprion while executing "
							+ currentBatch.toString(), ex);

			throw ex;
		} finally {
			LogDbStoreUtil.safeCloseStatement(stmt);

			if (script != null) {
				script.close();
			}
		}
	}

	/**
	 * Execute a script command
	 *
	 * @param con
	 * @param commandLine
	 * @throws Exception
	 */
	private void executeScriptCommand(Connection con, String codeBase,
			String commandLine) throws Exception {
		String executorClassName;

		executorClassName = null;

		// Tokens are split on any whitespace, including the newlines the batch kept between its
		// lines.
		StringTokenizer toker = new StringTokenizer(commandLine);
		ArrayList<String> args = new ArrayList<String>();

		while (toker.hasMoreTokens()) {
			String token = toker.nextToken();

			if (executorClassName == null) {
				executorClassName = token;
			} else {
				args.add(token);
			}
		}

		Class executorClass = null;

		LogDbStoreExecutor exec = null;

		// The executor is a nested class of codeBase that has a no-argument constructor and
		// implements LogDbStoreExecutor. Example: "!X a b" loads
		// "com.norbevia.indications.dbstore.LogDbStoreUpgrade$X" with args ["a", "b"].
		executorClass = Class.forName(codeBase + "$" + executorClassName);
		exec = (LogDbStoreExecutor) executorClass.newInstance();

		String[] aArgs = args.toArray(new String[args.size()]);
		exec.execute(con, aArgs);
	}

	/**
	 * Removes the trailing end of line markers if this is needed for a
	 * particular driver
	 *
	 * @param sqlCommandLine
	 * @return the conformed sql statement
	 */
	private String makeConformedSqlStatement(final String sqlCommandLine) {
		String theConformedSqlStatement = sqlCommandLine;

		// Every batch ends with "\n", so one terminator just before it is removed. For Oracle,
		// "END;\n/\n" becomes "END;\n" and "create ...;\n" becomes "create ...". DB2 strips only
		// ";". Other database types are left unchanged.
		if (isOracle()) {
			int currentLineSize = theConformedSqlStatement.length();

			if ((currentLineSize >= 2)
					&& (theConformedSqlStatement.charAt(currentLineSize - 1) == '\n')
					&& ((theConformedSqlStatement
							.charAt(currentLineSize - 2) == '/') || (theConformedSqlStatement
							.charAt(currentLineSize - 2) == ';'))) {
				theConformedSqlStatement = theConformedSqlStatement.substring(
						0, currentLineSize - 2);
			}
		} else if (m_dbType == LogDb2DB) {
			int currentLineSize = theConformedSqlStatement.length();

			if ((currentLineSize >= 2)
					&& (theConformedSqlStatement.charAt(currentLineSize - 1) == '\n')
					&& (theConformedSqlStatement.charAt(currentLineSize - 2) == ';')) {
				theConformedSqlStatement = theConformedSqlStatement.substring(
						0, currentLineSize - 2);
			}
		}

		return theConformedSqlStatement;
	}

	/**
	 * set the driver. Loading log database jdbc driver.
	 *
	 * @param String
	 *            , parameter as the name of the jdbc driver string
	 */
	public void setDriver(String driverClass)  {
		LogIPFLog
				.debug("LogDbStoreFactory::setDriver(): Try to load driver: "
						+ driverClass);
		m_logConnection.setDriver(driverClass);
	}	
	
	// Collect the upgrade scripts from the current version to the end version
	private File[] getUpgradeFiles() throws Exception {
		// name: ../configuration/schemas/logging/<folder>/<file>

		// Folder name of upgrade script files
		StringBuffer dbFilenameDir = new StringBuffer(80);

		// Folder name
		String folderName = m_dbTypeName;
		if (m_dbTypeName.equalsIgnoreCase("mssql")) {
			folderName = "sqlserver";
		}
		dbFilenameDir.append(m_ipfSchemaFolder).append(folderName).append("/");
		// Schema files location of the server's
		String schemaFilesDirName = null;

		// Try to get all upgrade script files
		try {
			ICCLConfiguration tmpConf = CCLConfigurationFactory
					.createConfiguration();
			tmpConf.init();
			schemaFilesDirName = tmpConf.resolveEffectivePath(dbFilenameDir
					.toString());

		} catch (CCLConfigurationException e) {
			LogIPFLog
					.error(
							"LogDbStoreFactory::getUpgradeFiles() - Failed to initialize  ICCLConfiguration",
							e);
			throw e;
		}

		// Read all schema files name
		File dbFileDir = new File(schemaFilesDirName);
		File[] allFiles = dbFileDir.listFiles();
		// The result is sized to the directory listing, so the chain sits at the front and the
		// remaining slots stay null.
		File[] upgradeFiles = new File[allFiles.length];

		LogIPFLog
				.error("LogDbStoreFactory::getUpgradeFiles() schema files location "
						+ schemaFilesDirName);

		// reformat the db store version for matching the upgrade script file name
		String prefix = "ls_dbupgrade"
				+ versionToFileNameVersion(m_dbStoreVersion) + "-to-";

		String suffix = "_" + m_dbTypeName + ".sql";
		// reformat the ending script version
		float endVersion = Float.parseFloat(DB_VERSION);
		LogIPFLog
				.error("LogDbStoreFactory::getUpgradeFiles() prefix " + prefix);
		LogIPFLog
				.error("LogDbStoreFactory::getUpgradeFiles() suffix " + suffix);
		int count = 0;
		boolean done = false;

		// Upgrade scripts form a chain. Each pass rescans the whole directory for the one file
		// whose name starts with the current prefix, then moves the prefix to that file's target
		// version. Example: store version 101.003 with suffix "_oracle.sql" matches
		// "LS_dbUpgrade101_003-to-102_006_oracle.sql" (case is ignored), and the chain ends
		// because 102.006 equals DB_VERSION.
		while (!done) {
			boolean reset = false;
			for (int i = 0; !reset && i < allFiles.length; i++) {
				// Verify the schema file name is not too short
				if (allFiles[i].getName().length() > (prefix.length() + suffix
						.length())
						&&
						// Matches both prefix and suffix
						allFiles[i].getName().toLowerCase().startsWith(
								prefix.toLowerCase())
						&& allFiles[i].getName().toLowerCase().endsWith(suffix
								.toLowerCase())) {
					// reformat the file name to version number with format xxx.xxx
					String currentVersion = allFiles[i].getName().substring(
							prefix.length(),
							allFiles[i].getName().length() - suffix.length());
					// A name part without "_" gives null, so that file is ignored even if prefix
					// and suffix match.
					if ((currentVersion = versionFromFileNameVersion(currentVersion)) != null) {
						LogIPFLog
								.error("LogDbStoreFactory::getUpgradeFiles() currentVersion "
										+ currentVersion);
						// get the Current version
						float version;

						try {
							// A target that is not a number skips only this file; the scan of the
							// current pass goes on.
							version = Float.parseFloat(currentVersion);
						} catch (Exception ex) {
							// this error says there is a script file we don't understand
							// particularly. The version attached to it is not a number.
							// There is nothing
							// fatal that can happen here. Under normal conditions all the
							// files that
							// start with prefix and end with the suffix, should have nice and
							// strong
							// numeric versions attached to them.
							continue;
						}

						// Store the script file
						upgradeFiles[count++] = allFiles[i];
						// Setting reset ends this pass so the next search starts again from the
						// first file with the new prefix. Directory order therefore does not
						// decide the script order.
						reset = true;

						// have we found the last upgrade script sql script (with version
						// matching the end version)?
						if (version == endVersion) {
							done = true;
							break;
						}

						// construct the new prefix for search
						prefix = "ls_dbupgrade"
								+ versionToFileNameVersion(currentVersion) + "-to-";
						break;
					}
				}
			}

			// here means we have parsed through all the files, but there
			// does not exist a script file which matches.
			if (!reset) {
				throw new Exception(
						"LogDbStoreFactory::getUpgradeFiles() - No LS DB upgrade scripts");
			}
		}

		return upgradeFiles;
	}

	/**
	 * reformat the db version string to matching the upgrade script file name
	 *
	 * @param String
	 *            - the version string with format <number>.<number>
	 *            (example:102.006)
	 */
	private String versionToFileNameVersion(String version) throws Exception {
		// Only the first dot becomes "_". Example: "102.006" gives "102_006". A version with no
		// dot throws, which aborts the upgrade.
		int dotIndex = version.indexOf('.');
		if (dotIndex == -1) {
			throw new Exception(
					"LogDbStoreFactory::versionToFileNameVersion() - "
							+ "Bad LogServer DB version: " + version);
		}
		return version.substring(0, dotIndex) + "_"
				+ version.substring(dotIndex + 1);
	}

	/**
	 * reformat the version part of an upgrade script file name to a db
	 * version string
	 *
	 * @param String
	 *            -file name
	 */
	private String versionFromFileNameVersion(String version) throws Exception {
		// Only the first "_" becomes a dot. Example: "102_006" gives "102.006".
		int dotIndex = version.indexOf('_');
		if (dotIndex == -1) {
			return null;
		}
		return version.substring(0, dotIndex) + "."
				+ version.substring(dotIndex + 1);
	}


/**
 * This skips the checks done by init. m_conn and m_dbStoreVersion must already be set, for example
 * by getConnection and isDatabaseEmpty.
 */
public void testUpgrade() throws Exception
{   	
    	getDBTypeName();
        getScriptParameters().initialize();
        upgradeDatabase();
        closeConnection();
}
}
