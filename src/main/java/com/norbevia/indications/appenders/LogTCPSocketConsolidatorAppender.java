/*
 * Sends every indication over the TCP socket to the remote Log Service, using the parent
 * appender's connection, reconnection and recovery-file handling, but never passing indications
 * straight to an in-process Log Service. The parent constructor calls this class's overridden
 * activateOptions, so the connection attempt happens during construction.
 */
package com.norbevia.indications.appenders;

import com.norbevia.indications.ILogIndication;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "LogTCPSocketConsolidatorAppender", category = "Core", elementType = "appender", printObject = true)
public class LogTCPSocketConsolidatorAppender	extends	LogTCPSocketAppender
{

    /**
     * Creates a new <b>ConsolidatorAppender</b>.
     * @param name Appender name.
     * 
     */
	public LogTCPSocketConsolidatorAppender( String name, Filter filter, String host, int port )	{
		super(name, filter, host, port);
		m_remoteHost = host;
		m_port = port;
	}
	
	@PluginFactory
	public static LogTCPSocketConsolidatorAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter, @PluginAttribute("Host") String host, @PluginAttribute(value = "Port", defaultInt = DEFAULT_PORT) int port )	{
		return new LogTCPSocketConsolidatorAppender(name, filter, host, port);
	}

	/**
	 * Connects to the remote host even when an in-process Log Service exists, since append always
	 * writes to the socket.
	 */
	@Override
	public	void activateOptions()	{
		// A null or empty host skips connecting. Appends then find no stream and go to recovery
		// files, and no connector thread starts, because with no stream a write goes straight to
		// the recovery file without firing one.
		if ( !m_closed && null != m_remoteHost && m_remoteHost.length() > 0 )
			connect();
	}

	@Override
	public	void append(LogEvent event)	{
		ILogIndication	ind = toLogIndication(event);
		if ( ind == null )
			return;

		super.socketAppend(event.getLoggerName(), ind);
	}

}
