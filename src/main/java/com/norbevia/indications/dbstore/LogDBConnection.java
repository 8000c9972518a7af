package com.norbevia.indications.dbstore;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.Version;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a database connection.
 * 
 */

public class LogDBConnection {

	/**
	 * Property keys under which credentials are added to the properties passed to DriverManager.
	 */
	private static final String PROP_PASSWORD = "password";
	private static final String PROP_USER = "user";
	// Avoids logging the connection failure audit event more than once in a row.
	private boolean m_logOnlyOnce = false;
	
	private String m_dbURL = "";
	/**
	 * 0 means unset, and checkDBConnParams rejects it. LogOracleKerberosDB selects the Kerberos
	 * path through the loaded driver.
	 */
	private int m_dbType = 0;
	private String m_dbUser = "";
	private String m_dbPassword = "";
	
	private String loginEntryName = "";
	
	// Allow different properties in addition to user and password properties
	private Properties advancedProperties;

	protected Connection m_conn = null;
	private LogTypedLogger m_serverLogger = null;

	private boolean m_bIgnoreLogs = false;

	private Driver driver = null;

	public void setIgnoreLogs(boolean bIgnore) {
		m_bIgnoreLogs = bIgnore;
	}

	public LogDBConnection() {}

	public LogDBConnection(boolean bIgnoreLogs) {
		m_bIgnoreLogs = bIgnoreLogs;
	}

	/**
	 * Closes the connection to the database. The next getConnection connects again.
	 * 
	 */
	public void closeConnection() throws Exception {
		try {
			if (m_conn != null && !m_conn.isClosed()) {
				m_conn.close();
			}
			m_conn = null;
		} catch (SQLException e) {
			LogIPFLog.error("LogDBConnection::closeConnection - Error closing connection ", e);
			throw e;
		}
	}

	/**
	 * Returns the connection object if it exists and creates a new connection
	 * if one did not exist.
	 * 
	 * @return A connection object.
	 */
	public Connection getConnection() throws SQLException {
		// A fresh copy on each call keeps user, password and login entry keys out of the caller's
		// advancedProperties.
		Properties props = new Properties();
		if ( advancedProperties != null && !advancedProperties.isEmpty()) {
			props.putAll(advancedProperties);
		}

		// Runs before credentials are added, so the password never appears in this log line.
		LogIPFLog.debug("LogDBConnection:getConnection() m_dbURL = " + m_dbURL+ " properties = " + props);

		// The connection is cached. It is only rebuilt after closeConnection, or after
		// parseException clears it on a connection problem.
		if (m_conn == null) {

			LogIPFLog.debug("LogDBConnection:getConnection() - m_conn is null, create it.");
			// Oracle Kerberos falls through to DriverManager if setDriver never succeeded. On this
			// path failures are neither audited nor logged here, only thrown.
			if (driver != null	&& (m_dbType == LogDbStoreFactory.LogOracleKerberosDB) ) {
				// Oracle Kerberos connects through the loaded driver with the login entry name
				props.put("login.entry.name", loginEntryName);
				m_conn = driver.connect(m_dbURL, props);
			} else {
				if (!DriverManager.getDrivers().hasMoreElements()) {
					// No drivers exist in memory. Try default.
					setDriver(LogDbStoreFactory.SUN_JDBC_DRIVER);
				}
				try {
					// Credentials are sent only when both user and password are non-blank.
					// Otherwise the URL alone is used.
					if (isValidCredential()) {
						props.put( PROP_USER, m_dbUser);
						props.put( PROP_PASSWORD, m_dbPassword );
						m_conn = DriverManager.getConnection(m_dbURL, props);
					}
					else
						m_conn = DriverManager.getConnection(m_dbURL);
					if (!m_bIgnoreLogs) {
						logDBMessage("Success", null);
						// A success re-arms failure auditing, so the next failure after a good
						// connection is audited again.
						m_logOnlyOnce = false;
					}
				} catch (SQLException e) {
					// Only the first failure in a row is audited. Every failure is still logged to
					// IPF and rethrown.
					if (!m_bIgnoreLogs && !m_logOnlyOnce) {
						parseException("Failure", e);
						m_logOnlyOnce = true;
					}
					LogIPFLog.error("LogDBConnection::getConnection - Error getting connection ", e);
					throw e;
				}
			}
		}

		return m_conn;
	}

	/**
	 * Checks if a SQLException indicates a connection with the database
	 * has been lost.
	 * 
	 * @param e A SQLException
	 * @return boolean indication if there is a connection problem
	 */
	public boolean isConnectionProblem(SQLException e) {
		// With no SQLState, vendor error codes per type decide. Otherwise the standard class 08 is
		// checked first, then type-specific states.
		String sqlState = e.getSQLState();
		if (sqlState == null) {
			if (m_dbType == LogDbStoreFactory.LogOracleDB || m_dbType == LogDbStoreFactory.LogOracleAdvancedDB) {
				if (e.getErrorCode() == 17002 || e.getErrorCode() == 17008) {
					return true;
				}
			} else if ((m_dbType == LogDbStoreFactory.LogMSSQLDB || m_dbType == LogDbStoreFactory.LogMSSQLWinAuthDB) && e.getErrorCode() == 0) {
				return true;
			}
		} else {
			// SQL state class 08 is a connection exception
			if (sqlState.startsWith("08")) {
				return true;
			} else if (m_dbType == LogDbStoreFactory.LogOracleDB || m_dbType == LogDbStoreFactory.LogOracleAdvancedDB) {
				try {
					// For Oracle and Oracle Advanced, a numeric state in 60000..99999 counts as a
					// connection problem. For example, "61000" is true, "42000" is false, and "HY000"
					// fails parsing and returns false.
					int sqlStateValue = Integer.parseInt(sqlState);
					if (sqlStateValue >= 60000 && sqlStateValue < 100000) {
						return true;
					}
				} catch (NumberFormatException nfe) {
					return false;
				}
			}  else if (m_dbType == LogDbStoreFactory.LogDb2DB) {
				if (sqlState.equals("40003")) {
					return true;
				} else if (sqlState.equals("S1000") && e.getMessage().indexOf("CLI0601E") >= 0) {
					return true;
				} else if (sqlState.equals("07003") && e.getErrorCode() == -518) {
					return true;
				} else if (sqlState.equals("26501") && e.getErrorCode() == -514) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Parser to handle a SQLException and an appropriate message.
	 */
	public Connection parseException(String in_msgType, SQLException ex) {
		// Dropping the cached connection makes the next getConnection reconnect instead of reusing
		// a dead one.
		if (isConnectionProblem(ex)) {
			m_conn = null;
		}

		// A type such as "Failure: insert" is audited with status "Failure" and the full type as
		// extra detail. Plain "Failure" or other types are audited as given.
		if (in_msgType.startsWith("Failure") && !in_msgType.equalsIgnoreCase("Failure")) {
			logDBMessage("Failure", in_msgType, ex);
		} else {
			logDBMessage( in_msgType, ex );
		}

		// Null after a connection problem, otherwise the unchanged cached connection.
		return m_conn;
	}

	/**
	 * <p>
	 * Set the driver for the database to be used. This method will
	 * set the default driver to be used this specified driver.
	 * </p>
	 * @see java.sql.DriverManager
	 */
	public void setDriver(String driverClass) {
		try {
			// A class that is not a Driver fails at the assignment below with ClassCastException,
			// which the generic handler catches. On any failure, driver keeps its previous value.
			Class<? extends Driver> drvClass = (Class<? extends Driver>) Class.forName(driverClass);
			driver = drvClass.newInstance();
			LogIPFLog.debug("LogDBConnection::setDriver(): Loaded driver: " + driverClass);
		} catch (ClassNotFoundException e) {
			LogIPFLog.error("LogDBConnection: Failed to load driver " + driverClass, e);
		} catch (Exception e) {
			LogIPFLog.error("LogDBConnection: Failed to load driver " + driverClass, e);
		}
	}

	private void logDBMessage( String status, Exception errEx ) {
		logDBMessage( status, "", errEx );
	}
	
	private void logDBMessage( String status, String errMsg, Exception errEx ) {
		// The audit logger is looked up lazily and reused. If the lookup yields null, nothing is
		// audited.
		if( null == m_serverLogger ) {
			m_serverLogger = LogTypedLogger.getInstance( "server.Audit.IPF", LogAuditAccessIndication.class );
		}
		
		if( null != m_serverLogger ) {
			StringBuffer buffer = new StringBuffer(160);

			LogAuditAccessIndication in = new LogAuditAccessIndication( "LOGSV", Version.getMajorBuild() ); 
			in.setLevel( LogAuditAccessIndication.LogAuditService );
			in.setOperation( "Execute" );
			in.setObjectType( "AuditDatabaseConnection" );
			// The object path and the URL item use LogIPFConfigure's URL, not m_dbURL.
			in.setObjectPath( LogIPFConfigure.getDBURL( ) );
			
			// Any status equal to "Failure" ignoring case needs a non-null errEx. Success calls
			// pass null and only take the else branch.
			if (status.equalsIgnoreCase("Failure")) {
				in.setErrorMessage( LogIPFControl.getErrMsg( LogIPFControl.ERR_LOGSERVER_GENERIC ) );
				buffer.append( "<parameters><item name=\"DB URL\"><![CDATA[" );
				buffer.append( LogIPFConfigure.getDBURL( ) );
				buffer.append( "]]></item>" );
				buffer.append( "<item name=\"DB SQL Exception\"><![CDATA[" );
				if ( errMsg.length() > 0)
					buffer.append( errMsg + ", ");
				buffer.append( errEx.getMessage( ) );
				buffer.append( "]]></item></parameters>" );
			} else {
				buffer.append( "<parameters><item name=\"DB Connection\"><![CDATA[" );
				buffer.append( "Established" );
				buffer.append( "]]></item></parameters>" );
			}
			
			in.setStatus( status );
			in.setLogData( buffer.toString( ) );
			m_serverLogger.log( in );
		}
	}
	
	/**
	 * Sets the database connection URL.
	 * 
	 * @param newURL
	 *            A specification of a database connection.
	 */
	public void setURL(String newURL) {
		m_dbURL = newURL;
	}

	/**
	 * Get the database connection URL.
	 * 
	 * @return m_dbURL
	 */
	public String getURL() {
		return m_dbURL;
	}

	/**
	 * Sets the database user.
	 * 
	 * @param newUser
	 *            The user name for database connection.
	 */
	public void setUser(String newUser) {
		m_dbUser = newUser;
	}

	/**
	 * Sets the database password.
	 * 
	 * @param newPassword
	 *            The password for database connection.
	 */
	public void setPassword(String newPassword) {
		m_dbPassword = newPassword;
	}

	/**
	 * Sets the type.
	 * 
	 * @param newDB
	 *            The type of DB driver to use.
	 */
	public void setType(int newDB) {
		m_dbType = newDB;
	}

	/**
	 * Get the type for the database connection.
	 * 
	 * @return m_dbType
	 */
	public int getType() {
		return m_dbType;
	}

	public String getLoginEntryName() {
		return loginEntryName;
	}
	
	public void setLoginEntryName(String loginEntryName) {
		this.loginEntryName = loginEntryName;
	}
	
	public void setAdvancedProperties(Properties advancedProperties) {
		this.advancedProperties = advancedProperties;
	}

	public void checkDBConnParams() throws Exception {
		// Order matters. Oracle Kerberos is validated only on its login entry name and skips the URL
		// and user checks. The password is never checked here.
		if ((m_dbType == 0)) {
			throw new Exception("LogDBConnection::init() - Database type not set");
		} else if (isOracleKerberos()) {
			if (StringUtils.isBlank(loginEntryName)) {
				throw new Exception("LogDBConnection::init() - login entry name not set");
			}
		} else if (StringUtils.isBlank(m_dbURL)) {
			throw new Exception("LogDBConnection::init() - URL not set");
		} else if ( (StringUtils.isBlank(m_dbUser)) && (m_dbType != LogDbStoreFactory.LogMSSQLWinAuthDB) ) {
			// MSSQL with Windows authentication may connect without a user.
			throw new Exception("LogDBConnection::init() - User not set");
		}
	}

	private boolean isValidCredential() {
		return StringUtils.isNotBlank(m_dbUser) && StringUtils.isNotBlank(m_dbPassword);
	}

	private boolean isOracleKerberos() {
		
		return (m_dbType == LogDbStoreFactory.LogOracleKerberosDB);
	}
	
	public boolean isDBOracle() {
		// Decided by URL prefix alone, independent of m_dbType.
		return (m_dbURL != null) && m_dbURL.startsWith( "jdbc:oracle:thin:" );
	}
	
	/**
	 * For debugging purposes only.
	 * 
	 * @return string representation of <code>LogDBConnection</code> object
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("LogDBConnection")
			.append("\n")
			.append("logOnlyOnce = ")
			.append(m_logOnlyOnce)
			.append("\n")
			.append("URL = ")
			.append(m_dbURL)
			.append("\n")
			.append("Type = ")
			.append(m_dbType)
			.append("\n")
			.append("User = ")
			.append(m_dbUser)
			.append("\n")
			.append("Password = ")
			.append( StringUtils.isEmpty(m_dbPassword) ? "" : "********")
			.append("\n")
			.append("loginEntryName = ")
			.append(loginEntryName)
			.append("\n")
			.append("advancedProperties = ")
			.append(advancedProperties)
			.append("\n")
 			.append("IgnoreLogs = ")
			.append(m_bIgnoreLogs)
			.append("\n")
			.append("serverLogger = ")
			.append(m_serverLogger)
			.append("\n")
			.append("driver = ")
			.append(driver)
			.append("\n");

		return buffer.toString();
	}
}
