/*
 * Declares a logging contract built on log4j 1.x Level and Appender types. Callers can test
 * whether output is enabled by an object or int detail, by Level, or for trace, debug and info.
 * They can then log through the Level-based log methods or the per-level helpers, with or without
 * a Throwable. logTrace takes a trace indication together with a Throwable, and the appender,
 * level and name accessors are marked deprecated.
 */
package com.norbevia.indications;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

public interface ILogIPFLogger
{
  public boolean isEnabled(Object detail);

  public boolean isEnabled(int detail);

  public boolean isEnabledFor(Level level);

  public void log(Object msg);

  public void log(Level level, Object msg);

  public void log(Level level, Object msg, Throwable t);

  public void logTrace(ILogTraceIndication trace, Throwable t);

  public void trace(Object msg);

  public void trace(Object msg, Throwable t);

  public boolean isTraceEnabled();

  public boolean isDebugEnabled();

  public boolean isInfoEnabled();

  public void debug(String msg);

  public void debug(Object msg);

  public void debug(Object msg, Throwable t);

  public void error(String msg);

  public void error(Object msg);

  public void error(Object msg, Throwable t);

  public void info(String msg);

  public void info(Object msg);

  public void info(Object msg, Throwable t);

  public void warn(Object msg);

  public void warn(Object msg, Throwable t);

  public void error(String msg, Throwable t);

  public void fatal(Throwable t);

  /** @deprecated */
  @Deprecated
  public void addAppender(Appender appender);

  public void log(Level level, String msg);

  /** @deprecated */
  @Deprecated
  public void setLevel(Level level);

  /** @deprecated */
  @Deprecated
  public Level getLevel();

  /** @deprecated */
  @Deprecated
  public String getName();
}
