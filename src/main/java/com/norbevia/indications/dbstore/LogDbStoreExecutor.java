package com.norbevia.indications.dbstore;

import java.sql.Connection;

/**
 * A command of an upgrade script that is not SQL: a line "!Name arg ..." runs the executor Name
 * with its arguments.
 */
public interface LogDbStoreExecutor {

	public void execute(Connection con, String[] args) throws Exception;
}
