/*
 * Logs the library's own messages through one lazily created log4j 2 logger. Every level method
 * first calls isEnabled, which on first use runs initialize to make sure a logger configuration
 * exists and then fetches the logger. A message is dropped if the logger is still missing or its
 * level is off. initialize is synchronized and re-checks the field, so setup runs once even when
 * several threads log for the first time together.
 */
package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LogIPFLog
{
  private static Logger m_ipfLogger = null;

  private static synchronized void initialize()
  {
    if (null == m_ipfLogger) {
      checkAndConfigIPFInternalLogger();

      m_ipfLogger = LogManager.getLogger("NorbeviaIPF.LogLogJava");
    }
  }

  public static void error(String msg) {
    if (isEnabled(Level.ERROR))
      m_ipfLogger.log(Level.ERROR, msg);
  }

  public static void error(String msg, Throwable e)
  {
    if (isEnabled(Level.ERROR))
      m_ipfLogger.log(Level.ERROR, msg, e);
  }

  public static void info(String msg)
  {
    if (isEnabled(Level.INFO))
      m_ipfLogger.log(Level.INFO, msg);
  }

  public static void warn(String msg)
  {
    if (isEnabled(Level.WARN))
      m_ipfLogger.log(Level.WARN, msg);
  }

  public static void warn(String msg, Throwable e)
  {
    if (isEnabled(Level.WARN))
      m_ipfLogger.log(Level.WARN, msg, e);
  }

  public static void debug(String msg)
  {
    if (isEnabled(Level.DEBUG))
      m_ipfLogger.log(Level.DEBUG, msg);
  }

  public static void debug(String msg, Throwable e)
  {
    if (isEnabled(Level.DEBUG))
      m_ipfLogger.log(Level.DEBUG, msg, e);
  }

  public static boolean isEnabled(Level level)
  {
    if (null == m_ipfLogger) {
      initialize();
    }

    return (null != m_ipfLogger) && (m_ipfLogger.isEnabled(level));
  }

  // Sets up a rolling file logger for internal messages unless the configuration already defines one
  private static void checkAndConfigIPFInternalLogger() {
    LoggerContext ctx = (LoggerContext)LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();
    LoggerConfig loggerConfig = config.getLoggerConfig("NorbeviaIPF.LogLogJava");

    // getLoggerConfig returns the nearest configured ancestor, often the root, when no logger of
    // this exact name is configured, so a different name means a default must be added.
    if (!StringUtils.equals(loggerConfig.getName(), "NorbeviaIPF.LogLogJava")) {
      PatternLayout layout = PatternLayout.newBuilder().withPattern("%d %-5r %-5p [%processId] [%t] - %m%n").build();
      String logfullpath;
      try
      {
        // Resolves the relative default path through the configuration; if that throws, the
        // relative path is used as is.
        logfullpath = CCLConfigurationFactory.getInstance().resolveEffectivePath("../logs/ipfInternal_java_default.log");
      }
      catch (Exception e) {
        logfullpath = "../logs/ipfInternal_java_default.log";
      }

      // Rolls the file at 10 MB, naming archives by date and counter and compressing them with
      // gzip.
      RollingFileAppender appender = RollingFileAppender.newBuilder().setName("ipfInternalLoggingFile4Java").setLayout(layout).withPolicy(SizeBasedTriggeringPolicy.createPolicy("10 MB")).withFileName(logfullpath).withFilePattern(logfullpath + "_" + "%d{yyyy-MM-dd}" + "-" + "%i" + ".log.gz").build();

      appender.start();
      config.addAppender(appender);
      AppenderRef ref = AppenderRef.createAppenderRef("ipfInternalLoggingFile4Java", null, null);
      AppenderRef[] refs = { ref };

      // Level comes from LogIPFConfigure.enableIPFDebug at setup time: DEBUG when set, otherwise
      // ERROR.
      Level ipfloglevel = LogIPFConfigure.enableIPFDebug ? Level.DEBUG : Level.ERROR;
      LoggerConfig loggerConfigNew = LoggerConfig.createLogger(true, ipfloglevel, "NorbeviaIPF.LogLogJava", null, refs, null, config, null);

      loggerConfigNew.addAppender(appender, null, null);
      // Non-additive, so these messages go only to the internal file and not to parent loggers'
      // appenders.
      loggerConfigNew.setAdditive(false);
      config.addLogger("NorbeviaIPF.LogLogJava", loggerConfigNew);
      // Applies the new configuration to existing loggers before initialize fetches the logger.
      ctx.updateLoggers();
    }
  }
}
