/*
 * A log4j2 appender plugin that turns each event into an indication and inserts it as one row
 * through the audit store's connection. createAppender initializes the LogDbStoreFactory before
 * constructing, and the constructor then takes its connection from that factory, so initialization
 * must come first. append is synchronized, so events use the one connection one at a time.
 */
package com.norbevia.indications.appenders;

import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogIndication;
import com.norbevia.indications.dbstore.LogDBConnection;
import com.norbevia.indications.dbstore.LogDbStoreFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Writes each indication as one row of COGIPF_INDICATION in the audit database.
 */
@Plugin(name = "LogJDBCAppender", category = "Core", elementType = "appender", printObject = true)
public class LogJDBCAppender extends LogAbstractAppender {

	/**
	 * Five placeholders filled in order by append: logger name, integer level, component id,
	 * rendered session id and the indication's full text.
	 */
	private static final String INSERT_SQL = "insert into COGIPF_INDICATION "
			+ "(LOGGERNAME, LOG_LEVEL, COMPONENTID, SESSIONID, INDICATION) values (?, ?, ?, ?, ?)";

	private final LogDBConnection m_logConnection;

	protected LogJDBCAppender(final String name, final Filter filter, final LogDbStoreFactory factory) {
		super(name, filter, null, true, Property.EMPTY_ARRAY);
		m_logConnection = factory.getLogConnection();
	}

	/**
	 * Initializes the store; returns null when that fails, so no appender writes to it.
	 */
	@PluginFactory
	public static LogJDBCAppender createAppender(@PluginAttribute("name") final String name,
			@PluginElement("Filter") final Filter filter,
			@PluginElement("LogDbStoreFactory") final LogDbStoreFactory factory) {
		try {
			factory.init();
		} catch (Exception e) {
			LogIPFLog.error("LogJDBCAppender::createAppender() - failed to initialize the audit database for '" + name + "'", e);
			return null;
		}
		return new LogJDBCAppender(name, filter, factory);
	}

	@Override
	public synchronized void append(final LogEvent event) {
		final LogIndication ind = toLogIndication(event);
		// When toLogIndication yields null the event writes no row.
		if (ind == null) {
			return;
		}

		// try-with-resources closes the statement after each insert; the connection itself is not
		// closed here and serves the next event.
		try (PreparedStatement stmt = m_logConnection.getConnection().prepareStatement(INSERT_SQL)) {
			stmt.setString(1, event.getLoggerName());
			stmt.setInt(2, LogIndication.toInteger(ind.getLevel()));
			stmt.setString(3, ind.getComponentID());
			stmt.setString(4, ind.getRenderedSessionID());
			stmt.setString(5, ind.toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			// SQL failures go to the connection's parseException and are not rethrown, so append
			// returns normally.
			m_logConnection.parseException("Failure: insert indication", e);
		}
	}
}
