package com.norbevia.indications;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

/**
 * Logging contract used by the indication code. The Level in these signatures is the log4j 1.x
 * type, not the log4j2 Level that LogIPFLog uses.
 */
public abstract interface ILogIPFLogger
{
  public abstract boolean isEnabled(Object paramObject);

  /**
   * Overload taking a numeric level. The meaning of its values is set by implementations.
   */
  public abstract boolean isEnabled(int paramInt);

  public abstract boolean isEnabledFor(Level paramLevel);

  public abstract void log(Object paramObject);

  public abstract void log(Level paramLevel, Object paramObject);

  public abstract void log(Level paramLevel, Object paramObject, Throwable paramThrowable);

  /**
   * Logs a trace indication together with an optional cause.
   */
  public abstract void logTrace(ILogTraceIndication paramILogTraceIndication, Throwable paramThrowable);

  public abstract void trace(Object paramObject);

  public abstract void trace(Object paramObject, Throwable paramThrowable);

  public abstract boolean isTraceEnabled();

  public abstract boolean isDebugEnabled();

  public abstract boolean isInfoEnabled();

  public abstract void debug(String paramString);

  public abstract void debug(Object paramObject);

  public abstract void debug(Object paramObject, Throwable paramThrowable);

  public abstract void error(String paramString);

  public abstract void error(Object paramObject);

  public abstract void error(Object paramObject, Throwable paramThrowable);

  public abstract void info(String paramString);

  public abstract void info(Object paramObject);

  public abstract void info(Object paramObject, Throwable paramThrowable);

  public abstract void warn(Object paramObject);

  public abstract void warn(Object paramObject, Throwable paramThrowable);

  public abstract void error(String paramString, Throwable paramThrowable);

  public abstract void fatal(Throwable paramThrowable);

  /** @deprecated */
  @Deprecated
  public abstract void addAppender(Appender paramAppender);

  /**
   * Unlike log(Level, Object), this overload takes a String message directly.
   */
  public abstract void log(Level paramLevel, String paramString);

  /** @deprecated */
  @Deprecated
  public abstract void setLevel(Level paramLevel);

  /** @deprecated */
  @Deprecated
  public abstract Level getLevel();

  /** @deprecated */
  @Deprecated
  public abstract String getName();
}
