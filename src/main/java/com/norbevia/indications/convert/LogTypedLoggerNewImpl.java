package com.norbevia.indications.convert;

import com.norbevia.indications.ILogIndication;
import com.norbevia.indications.LogTypedLoggerLegacy;

import org.apache.logging.log4j.LogManager;

/**
 * The newer logger behind LogAuditTypedLogger: the log4j2 logger of the name as given, without
 * service name resolution, taking every indication type.
 */
public class LogTypedLoggerNewImpl extends LogTypedLoggerLegacy
{
	public LogTypedLoggerNewImpl( String name ) {
		super( name, LogManager.getLogger( name ), ILogIndication.class );
	}
}
