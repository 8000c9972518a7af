package com.norbevia.indications.testsupport;

import com.norbevia.indications.internal.LevelConverter;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Abstract and holding only static methods, so it is not meant to be instantiated.
 */
public abstract class UtilsForTestUseOnly
{
    /**
     * Takes the name of an indications configuration file. This implementation does nothing.
     *
     * @param configFilename the name of the configuration file
     */
    public static void initialize(final String configFilename) throws Exception
    {
    }

    /**
     * Changes the log level for the specified logger at runtime
     *
     * @param loggerName the name of the logger
     * @param level      the new log level
     */
    public static void setLevel(final String loggerName, final Level level)
    {
        // The argument is a Log4j 1 level, so it is converted to a Log4j 2 level before
        // Configurator receives it.
        Configurator.setLevel(loggerName, LevelConverter.toLog4j2Level(level));
    }

    /**
     * Batch changes the specified loggers' log level at runtime
     *
     * @param levels A map of loggers to their log level, using their Log4j 2 level.
     */
    public static void setLevel(final Map<String, org.apache.logging.log4j.Level> levels)
    {
        // The map already holds Log4j 2 levels, so it passes through without conversion.
        Configurator.setLevel(levels);
    }
}
