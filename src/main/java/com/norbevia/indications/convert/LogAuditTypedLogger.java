/*
 * Sends each logging call to two loggers, a legacy one and a newer one, so both run side by side
 * behind one LogTypedLogger. Write calls go to both in turn, legacy first. Enabled checks return
 * true when either logger would accept the entry. getName and logTrace use the legacy logger
 * alone. The constructors set both references, and setLoggersForTest can swap them.
 */
package com.norbevia.indications.convert;

import com.norbevia.indications.ILogAuditIndication;
import com.norbevia.indications.ILogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.indications.LogTypedLoggerLegacy;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

public class LogAuditTypedLogger extends LogTypedLogger {

	/**
	 * Looked up by name and indication class; it is also the only source of the logger name and
	 * the only target for trace indications.
	 */
	private LogTypedLoggerLegacy theLogger = null;
	/**
	 * Built from the name alone, with no base class.
	 */
	private LogTypedLoggerNewImpl theNewLogger = null;

	/**
	 * Constructor that will get new instance of Log4j wrapper.
	 * @param name the fully qualified name of the logger instance
	 */
	public LogAuditTypedLogger( String name ) {
		// Audit indications are the default base class for the legacy lookup.
		theLogger = LogTypedLoggerLegacy.getInstance( name, ILogAuditIndication.class );
		theNewLogger = new LogTypedLoggerNewImpl( name );
	}
	
	/**
	 * Constructor that will get new instance of Log4j wrapper.
	 * @param name the fully qualified name of the logger instance
	 */
	public LogAuditTypedLogger( String name, Class<?> base ) {
		// Only the legacy logger gets the caller's base class; the new logger is built as in the
		// one-argument constructor.
		theLogger = LogTypedLoggerLegacy.getInstance( name, base );
		theNewLogger = new LogTypedLoggerNewImpl( name );
	}
	
	/**
	 * Each delegating method calls the loggers it uses, so a null passed here throws
	 * NullPointerException on the next such call.
	 */
	public void setLoggersForTest( LogTypedLoggerLegacy legacyLogger, LogTypedLoggerNewImpl newLogger ){
		theLogger = legacyLogger;
		theNewLogger = newLogger;
	}

	@Override
	public Level getLevel() {
		Level levelLegacy = theLogger.getEffectiveLevel();
		Level levelNew = theNewLogger.getLevel();
		// Returns the lower of the two levels, so callers see the widest threshold either logger
		// accepts. For example, legacy WARN and new DEBUG give DEBUG, because WARN is greater than
		// or equal to DEBUG. Equal levels return the new logger's level.
		return levelLegacy.isGreaterOrEqual(levelNew) ? levelNew : levelLegacy;
	}

	@Override
	public String getName(){
		return theLogger.getName();
	}

	@Override
	public boolean isEnabled(int detail){
		// A caller that guards output with this check still reaches whichever logger wants the
		// entry.
		return theLogger.isEnabled( detail ) || theNewLogger.isEnabled( detail );
	}
	

	@Override
	public boolean isEnabled(Object detail){
		return theLogger.isEnabled( detail ) || theNewLogger.isEnabled( detail );
	}

	@Override
	public boolean isTraceEnabled(){
		return theLogger.isTraceEnabled() || theNewLogger.isTraceEnabled(); 
	}

	@Override
	public void log(Object detail) {
		// If the legacy call throws, the new logger never receives the entry.
		theLogger.log( detail );
		theNewLogger.log( detail );
	}
	
	@Override
	public void logTrace( ILogTraceIndication trace, Throwable throwable ) {
		// Trace indications reach only the legacy logger.
		theLogger.logTrace( trace, throwable );
	}
	
	@Override
	public void setLevel(Level level){
	}
	
	@Override
	public void trace(Object msg_object, Throwable throwable) {
		theLogger.trace( msg_object, throwable );
		theNewLogger.trace( msg_object, throwable );
	}

	@Override
	public void trace( Object msg_text ) {
		theLogger.trace( msg_text );
		theNewLogger.trace( msg_text );
	}
	
	@Override
	public boolean isEnabledFor( Level lvl ) {
		// Same either-logger rule as isEnabled, applied to a log4j Level.
		return theLogger.isEnabledFor( lvl ) || theNewLogger.isEnabledFor( lvl );
	}
	
	@Override
	public boolean isDebugEnabled() {
		return theLogger.isDebugEnabled() || theNewLogger.isDebugEnabled();
	}
	
	@Override
	public boolean isInfoEnabled()  {
		return theLogger.isInfoEnabled() || theNewLogger.isInfoEnabled();
	}
	
	@Override
	public void debug( String msg_text ) {
		theLogger.debug( msg_text );
		theNewLogger.debug( msg_text );
	}

	@Override
	public void error( String msg_text ) {
		theLogger.error( msg_text );
		theNewLogger.error( msg_text );
	}
	
	@Override
	public void info( String msg_text )  {
		theLogger.info( msg_text );
		theNewLogger.info( msg_text );
	}


	@Override
	public void error( String msg_text, Throwable throwable ) {
		theLogger.error( msg_text, throwable );
		theNewLogger.error( msg_text, throwable );
	}
	
	@Override
	public void addAppender( Appender appender ) {
	}
	
	@Override
	public void log( Level level,  String msg_text ) {
		theLogger.log( level, msg_text );
		theNewLogger.log( level, msg_text );
	}

	@Override
	public void log( Level level, Object msg_object ) {
		theLogger.log( level, msg_object );
		theNewLogger.log( level, msg_object );
	}

	@Override
	public void log( Level lvl, Object msg_object, Throwable throwable ) {
		theLogger.log( lvl, msg_object, throwable );
		theNewLogger.log( lvl, msg_object, throwable );
	}

	@Override
	public void debug( Object msg_object ) {
		theLogger.log( msg_object );
		theNewLogger.log( msg_object );
	}
	
	@Override
	public void debug( Object msg_object, Throwable throwable ) {
		theLogger.debug( msg_object, throwable );
		theNewLogger.debug( msg_object, throwable );
	}

	@Override
	public void error( Object msg_object ) {
		theLogger.error( msg_object );
		theNewLogger.error( msg_object );
	}
	
	@Override
	public void error( Object msg_object, Throwable throwable ) {
		theLogger.error( msg_object, throwable );
		theNewLogger.error( msg_object, throwable );
	}

	@Override
	public void info( Object msg_object ) {
		theLogger.info( msg_object );
		theNewLogger.info( msg_object );
	}
	
	@Override
	public void info( Object msg_object, Throwable throwable ) {
		theLogger.info( msg_object, throwable );
		theNewLogger.info( msg_object, throwable );
	}
	
	@Override
	public void warn( Object msg_object ) {
		theLogger.warn( msg_object );
		theNewLogger.warn( msg_object );
	}
	
	@Override
	public void warn( Object msg_object, Throwable throwable ) {
		theLogger.warn( msg_object, throwable );
		theNewLogger.warn( msg_object, throwable );
	}
	
	@Override
	public void fatal( Throwable throwable ) {
		// The legacy call takes a message with the throwable, so it gets an empty one; the new
		// logger gets the throwable alone.
		theLogger.fatal("", throwable);
		theNewLogger.fatal( throwable );
	}
}
