/*
 * Adapts the log4j 1.x Logger API onto a Log4j 2 logger, converting every level or priority
 * through LevelConverter before forwarding. The getInstance factories resolve the requested name
 * with AuditLoggerNameResolver, fetch the Log4j 2 logger under that resolved name, and build the
 * adapter with it. When a base class is given, its superclass chain is walked to the
 * ILogIndication interface, and that type then gates which objects isEnabled(Object), log(Object)
 * and logTrace act on. Appender, additivity and level setters of the legacy API do nothing here;
 * output goes wherever the Log4j 2 configuration routes it.
 */
package com.norbevia.indications;

import com.norbevia.indications.internal.AuditLoggerNameResolver;
import com.norbevia.indications.internal.LevelConverter;

import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;

public class LogTypedLoggerLegacy extends org.apache.log4j.Logger
{
    /**
     * Every logging and enabled-check call is forwarded to this logger.
     */
    private final org.apache.logging.log4j.Logger log4jLogger;
    /**
     * Resolved name, written into each indication by log(Object) and logTrace before it is logged.
     */
    private final String loggerName;
    /**
     * Objects must be instances of this type for the indication methods to act;
     * getInstance(String) leaves it null.
     */
    protected final Class<?> baseMessageType;

    /**
     * The name also goes to the log4j 1.x superclass so the legacy getName reports the resolved
     * name.
     */
    protected LogTypedLoggerLegacy(String name, org.apache.logging.log4j.Logger logger,
            Class<?> base)
    {
        super(name);

        loggerName = name;
        log4jLogger = logger;

        baseMessageType = base;
    }

    /**
     * getInterfaces lists only interfaces this class declares itself, in declaration order, not
     * inherited ones, so this is null for a class that declares none.
     */
    protected static Class<?> getFirstDeclaredInterface(Class<?> indClass)
    {
        Class<?> firstInterface = null;
        Class<?>[] allInterfaces = indClass.getInterfaces();

        if (null != allInterfaces && 0 != allInterfaces.length)
        {
            firstInterface = allInterfaces[0];
        }

        return firstInterface;
    }

    /**
     * Object.class is never an interface, so in practice this is false only for null or for
     * ILogIndication itself, which are the two values that end the walk in getILogInterface.
     */
    protected static boolean isValidILogIndicationInterface(Class<?> iLogInterface, Class<?> testInterface)
    {
        boolean isInterface = (null != testInterface);
        boolean isNotObjectClass = (Object.class != testInterface);
        boolean isNotILogInterface = (iLogInterface != testInterface);

        return (isInterface && isNotObjectClass && isNotILogInterface);
    }

    /**
     * Climbs superclasses while the class's first declared interface is some interface other than
     * ILogIndication. Example: class A implements ILogIndication yields ILogIndication at once; B
     * extends A implements Foo steps from Foo up to A and yields ILogIndication; a class declaring
     * no interfaces yields null.
     */
    protected static Class<?> getILogInterface(Class<?> iLogInd)
    {
        Class<?> indClass = iLogInd;
        Class<?> indInterface;

        for (indInterface = getFirstDeclaredInterface(indClass);
             isValidILogIndicationInterface(ILogIndication.class, indInterface);
             indInterface = getFirstDeclaredInterface(indClass))
        {
            indClass = indClass.getSuperclass();
        }

        return indInterface;
    }

    /**
     * Lets a subclass reuse the name resolution and interface walk in getInstance while
     * constructing its own type.
     */
    @FunctionalInterface
    protected static interface LoggerCtor
    {
        LogTypedLoggerLegacy make(String name, org.apache.logging.log4j.Logger logger,
                Class<?> base);
    }

    public static LogTypedLoggerLegacy getInstance(String name, Class<?> base)
    {
        return getInstance(name, base, LogTypedLoggerLegacy::new);
    }

    protected static LogTypedLoggerLegacy getInstance(String name, Class<?> base,
            LoggerCtor ctor)
    {
        // Null here means the walk found no ILogIndication, and the caller gets null instead of a
        // logger.
        Class<?> baseInterface = getILogInterface(base);

        if (null == baseInterface)
        {
            return null;
        }
        else
        {
            // The same resolved name is used for the Log4j 2 lookup and for loggerName, so stamped
            // indications match the logger that emits them.
            AuditLoggerNameResolver.ServiceLoggerName sln =
                AuditLoggerNameResolver.resolveName(name);

            org.apache.logging.log4j.Logger logger =
                LogManager.getLogger(sln.getLoggerName());

            return ctor.make(sln.getLoggerName(), logger, baseInterface);
        }
    }

    /**
     * Builds a logger with no base type, for plain message logging only.
     */
    public static LogTypedLoggerLegacy getInstance(String name)
    {
        AuditLoggerNameResolver.ServiceLoggerName sln =
            AuditLoggerNameResolver.resolveName(name);

        org.apache.logging.log4j.Logger logger =
            LogManager.getLogger(sln.getLoggerName());
        return new LogTypedLoggerLegacy(sln.getLoggerName(), logger, null);
    }

    /**
     * The level comes from the indication itself; objects outside the base type report false
     * without asking Log4j 2.
     */
    public boolean isEnabled(Object obj)
    {
        if (baseMessageType.isInstance(obj))
        {
            ILogIndication ind = (ILogIndication) obj;
            return log4jLogger.isEnabled(
                LevelConverter.toLog4j2Level(ind.getLevel()));
        }

        return false;
    }

    /**
     * detail is an integer level that LevelConverter maps to a Log4j 2 level.
     */
    public boolean isEnabled(int detail)
    {
        return log4jLogger.isEnabled(
            LevelConverter.toLog4j2Level(detail));
    }

    public boolean isDebugEnabled()
    {
        return log4jLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return log4jLogger.isInfoEnabled();
    }

    public boolean isTraceEnabled()
    {
        return log4jLogger.isTraceEnabled();
    }

    public boolean isWarnEnabled()
    {
        return log4jLogger.isWarnEnabled();
    }

    public boolean isErrorEnabled()
    {
        return log4jLogger.isErrorEnabled();
    }

    public org.apache.log4j.Level getEffectiveLevel()
    {
        // no direct conversion
        throw new UnsupportedOperationException();
    }

    public boolean isEnabledFor(org.apache.log4j.Priority p)
    {
        return log4jLogger.isEnabled(LevelConverter.toLog4j2Level(p));
    }

    public void fatal(Object message)
    {
        log4jLogger.fatal(message);
    }

    public void log(String FQCN, org.apache.log4j.Priority p, Object msg, Throwable t)
    {
        // ignored
    }

    public void log(org.apache.log4j.Priority p, Object msg, Throwable t)
    {
        log4jLogger.log(LevelConverter.toLog4j2Level(p), msg, t);
    }

    public void log(org.apache.log4j.Priority p, Object msg)
    {
        log4jLogger.log(LevelConverter.toLog4j2Level(p), msg);
    }

    public void setAdditivity(boolean additive)
    {
        // ignored
    }

    public void addAppender(org.apache.log4j.Appender newAppender)
    {
        // ignored
    }

	public void setLevel(org.apache.log4j.Level level) {
		// ignored
	}

  	/**
  	 * Always false; setAdditivity stores nothing to report.
  	 */
  	public boolean getAdditivity() {
		return false;
	}

	/**
	 * Only a false assertion produces output, logged at fatal with msg.
	 */
	public void assertLog(boolean assertion, String msg) {
        if (!assertion) {
            log4jLogger.fatal(msg);
        }
	}

    /**
     * Objects outside the base type are dropped silently. The indication object itself is passed
     * to Log4j 2, so appenders can recover it from the event.
     */
    public void log(Object obj)
    {
        if (baseMessageType.isInstance(obj))
        {
            ILogIndication ind = (ILogIndication) obj;

            // The first time an indication is logged it is only flagged and keeps its own time;
            // later calls refresh its time.
            if (ind.isTimeStampedControlledByIPF()) {
                ind.setTime();
            } else {
                ind.setTimeStampedControlledByIPF(true);
            }
            // Overwrites any logger name the indication carried with this logger's resolved name.
            ind.setLoggerName(loggerName);
            log4jLogger.log(LevelConverter.toLog4j2Level(ind.getLevel()), ind);
        }
    }

    public void log(Level level, Object msg)
    {
        log4jLogger.log(LevelConverter.toLog4j2Level(level), msg);
    }

    public void log(Level level, Object msg, Throwable t)
    {
        log4jLogger.log(LevelConverter.toLog4j2Level(level), msg, t);
    }

    /**
     * Same stamping as log(Object), with the throwable attached to the event.
     */
    public void logTrace(ILogTraceIndication ind, Throwable throwable)
    {
        if (baseMessageType.isInstance(ind))
        {
            if (ind.isTimeStampedControlledByIPF()) {
                ind.setTime();
            } else {
                ind.setTimeStampedControlledByIPF(true);
            }
            ind.setLoggerName(loggerName);
            log4jLogger.log(LevelConverter.toLog4j2Level(ind.getLevel()), ind, throwable);
        }
    }

    public void trace(Object o, Throwable t)
    {
        log4jLogger.trace(o, t);
    }

    public void trace(Object o)
    {
        log4jLogger.trace(o);
    }

    public void debug(Object o)
    {
        log4jLogger.debug(o);
    }

    public void debug(Object o, Throwable t)
    {
        log4jLogger.debug(o, t);
    }

    public void info(Object o)
    {
        log4jLogger.info(o);
    }

    public void info(Object o, Throwable t)
    {
        log4jLogger.info(o, t);
    }

    public void warn(Object o)
    {
        log4jLogger.warn(o);
    }

    public void warn(Object o, Throwable t)
    {
        log4jLogger.warn(o, t);
    }

    public void error(Object o)
    {
        log4jLogger.error(o);
    }

    public void error(Object o, Throwable t)
    {
        log4jLogger.error(o, t);
    }

    public void fatal(Object msg, Throwable t)
    {
        log4jLogger.fatal(msg, t);
    }
}
