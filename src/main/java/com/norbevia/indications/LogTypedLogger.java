/*
 * Wraps a LogTypedLoggerLegacy and forwards every call to it unchanged, so callers get a typed
 * logger without using the legacy class. getInstance is the only public way to get one: it asks
 * LogTypedLoggerLegacy.getInstance for a logger of the given name and indication type and wraps
 * the result, or returns null when that call does. The wrapped logger is the only state.
 */
package com.norbevia.indications;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

/**
 * The logger components use to log indications of one type. Every call goes to a
 * LogTypedLoggerLegacy, which logs through log4j2.
 */
public class LogTypedLogger implements ILogIPFLogger
{
  /**
   * Target of every call; null only in instances built by the protected constructor, whose methods
   * throw NullPointerException unless a subclass overrides them.
   */
  private final LogTypedLoggerLegacy m_logger;

  private LogTypedLogger(LogTypedLoggerLegacy logger)
  {
    m_logger = logger;
  }

  /**
   * For subclasses that override every method.
   */
  protected LogTypedLogger()
  {
    this(null);
  }

  /**
   * Returns null when base implements no indication interface.
   */
  public static LogTypedLogger getInstance(String name, Class<?> base)
  {
    LogTypedLoggerLegacy logger = LogTypedLoggerLegacy.getInstance(name, base);

    // Wrapping only a non-null result keeps m_logger non-null for every instance this factory
    // returns; getInstance("Audit", String.class) gives null, as LogIPFControlTest checks.
    return (null == logger) ? null : new LogTypedLogger(logger);
  }

  public boolean isEnabled(Object detail)
  {
    return m_logger.isEnabled(detail);
  }

  public boolean isEnabled(int detail)
  {
    return m_logger.isEnabled(detail);
  }

  public boolean isEnabledFor(Level level)
  {
    return m_logger.isEnabledFor(level);
  }

  public void log(Object msg)
  {
    m_logger.log(msg);
  }

  public void log(Level level, Object msg)
  {
    m_logger.log(level, msg);
  }

  public void log(Level level, Object msg, Throwable t)
  {
    m_logger.log(level, msg, t);
  }

  public void logTrace(ILogTraceIndication trace, Throwable t)
  {
    m_logger.logTrace(trace, t);
  }

  public void trace(Object msg)
  {
    m_logger.trace(msg);
  }

  public void trace(Object msg, Throwable t)
  {
    m_logger.trace(msg, t);
  }

  public boolean isTraceEnabled()
  {
    return m_logger.isTraceEnabled();
  }

  public boolean isDebugEnabled()
  {
    return m_logger.isDebugEnabled();
  }

  public boolean isInfoEnabled()
  {
    return m_logger.isInfoEnabled();
  }

  public void debug(String msg)
  {
    m_logger.debug(msg);
  }

  public void debug(Object msg)
  {
    m_logger.debug(msg);
  }

  public void debug(Object msg, Throwable t)
  {
    m_logger.debug(msg, t);
  }

  public void error(String msg)
  {
    m_logger.error(msg);
  }

  public void error(Object msg)
  {
    m_logger.error(msg);
  }

  public void error(Object msg, Throwable t)
  {
    m_logger.error(msg, t);
  }

  public void info(String msg)
  {
    m_logger.info(msg);
  }

  public void info(Object msg)
  {
    m_logger.info(msg);
  }

  public void info(Object msg, Throwable t)
  {
    m_logger.info(msg, t);
  }

  public void warn(Object msg)
  {
    m_logger.warn(msg);
  }

  public void warn(Object msg, Throwable t)
  {
    m_logger.warn(msg, t);
  }

  public void error(String msg, Throwable t)
  {
    m_logger.error(msg, t);
  }

  /**
   * Passes an empty string as the message, leaving the throwable as the only content.
   */
  public void fatal(Throwable t)
  {
    m_logger.fatal("", t);
  }

  @Deprecated
  public void addAppender(Appender appender)
  {
    m_logger.addAppender(appender);
  }

  public void log(Level level, String msg)
  {
    m_logger.log(level, msg);
  }

  @Deprecated
  public void setLevel(Level level)
  {
    m_logger.setLevel(level);
  }

  @Deprecated
  public Level getLevel()
  {
    return m_logger.getLevel();
  }

  @Deprecated
  public String getName()
  {
    return m_logger.getName();
  }
}
