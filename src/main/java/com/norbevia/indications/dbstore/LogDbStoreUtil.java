package com.norbevia.indications.dbstore;

import com.norbevia.indications.LogIPFLog;

import java.sql.SQLException;
import java.sql.Statement;

public class LogDbStoreUtil {

	/**
	 * Closes the statement if there is one; a failure to close is only logged.
	 */
	public static void safeCloseStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				LogIPFLog.debug("LogDbStoreUtil::safeCloseStatement() - failed to close statement", e);
			}
		}
	}
}
