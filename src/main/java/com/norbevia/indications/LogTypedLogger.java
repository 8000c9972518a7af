package com.norbevia.indications;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

/**
 * The logger components use to log indications of one type. Every call goes to a
 * LogTypedLoggerLegacy, which logs through log4j2.
 */
public class LogTypedLogger implements ILogIPFLogger
{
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

    return (null == logger) ? null : new LogTypedLogger(logger);
  }

  public boolean isEnabled(Object paramObject)
  {
    return m_logger.isEnabled(paramObject);
  }

  public boolean isEnabled(int paramInt)
  {
    return m_logger.isEnabled(paramInt);
  }

  public boolean isEnabledFor(Level paramLevel)
  {
    return m_logger.isEnabledFor(paramLevel);
  }

  public void log(Object paramObject)
  {
    m_logger.log(paramObject);
  }

  public void log(Level paramLevel, Object paramObject)
  {
    m_logger.log(paramLevel, paramObject);
  }

  public void log(Level paramLevel, Object paramObject, Throwable paramThrowable)
  {
    m_logger.log(paramLevel, paramObject, paramThrowable);
  }

  public void logTrace(ILogTraceIndication paramILogTraceIndication, Throwable paramThrowable)
  {
    m_logger.logTrace(paramILogTraceIndication, paramThrowable);
  }

  public void trace(Object paramObject)
  {
    m_logger.trace(paramObject);
  }

  public void trace(Object paramObject, Throwable paramThrowable)
  {
    m_logger.trace(paramObject, paramThrowable);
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

  public void debug(String paramString)
  {
    m_logger.debug(paramString);
  }

  public void debug(Object paramObject)
  {
    m_logger.debug(paramObject);
  }

  public void debug(Object paramObject, Throwable paramThrowable)
  {
    m_logger.debug(paramObject, paramThrowable);
  }

  public void error(String paramString)
  {
    m_logger.error(paramString);
  }

  public void error(Object paramObject)
  {
    m_logger.error(paramObject);
  }

  public void error(Object paramObject, Throwable paramThrowable)
  {
    m_logger.error(paramObject, paramThrowable);
  }

  public void info(String paramString)
  {
    m_logger.info(paramString);
  }

  public void info(Object paramObject)
  {
    m_logger.info(paramObject);
  }

  public void info(Object paramObject, Throwable paramThrowable)
  {
    m_logger.info(paramObject, paramThrowable);
  }

  public void warn(Object paramObject)
  {
    m_logger.warn(paramObject);
  }

  public void warn(Object paramObject, Throwable paramThrowable)
  {
    m_logger.warn(paramObject, paramThrowable);
  }

  public void error(String paramString, Throwable paramThrowable)
  {
    m_logger.error(paramString, paramThrowable);
  }

  public void fatal(Throwable paramThrowable)
  {
    m_logger.fatal("", paramThrowable);
  }

  @Deprecated
  public void addAppender(Appender paramAppender)
  {
    m_logger.addAppender(paramAppender);
  }

  public void log(Level paramLevel, String paramString)
  {
    m_logger.log(paramLevel, paramString);
  }

  @Deprecated
  public void setLevel(Level paramLevel)
  {
    m_logger.setLevel(paramLevel);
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
