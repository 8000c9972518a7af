package com.norbevia.indications.internal;

import org.apache.log4j.Priority;
import org.apache.logging.log4j.Level;

/***
 * - convert log4j v1.2 priority level to log4j v2 level 
 *
 */
public class LevelConverter {
	public static Level toLog4j2Level (Priority log4j1Level) {
		switch (log4j1Level.toInt() ) {
			// FATAL_INT 50000
			case Priority.FATAL_INT: return Level.FATAL;
			// ERROR_INT 40000
			case Priority.ERROR_INT: return Level.ERROR;
			// WARN_INT 30000
			case Priority.WARN_INT:  return Level.WARN;
			// INFO_INT 20000
			case Priority.INFO_INT:  return Level.INFO;
			// DEBUG_INT 10000
			case Priority.DEBUG_INT: return Level.DEBUG;
			// TRACE_INT 5000
			case org.apache.log4j.Level.TRACE_INT: return Level.TRACE;
			// ALL
			case Priority.ALL_INT:		   return Level.ALL;
			// Any other value, such as OFF_INT or a custom level, maps to OFF, which disables
			// logging.
			default:
				return Level.OFF;
		}
	}
	/**
	 * 
	 * @param log4j1Level -  a log4j v1 level
	 * @return - log4j2 level which corresponding to the entered log4j v1 level
	 */
	public static Level toLog4j2Level(int log4j1Level) {
		// log4j 1.2 turns an unrecognised integer into DEBUG, so such input maps to DEBUG rather
		// than OFF.
		return toLog4j2Level(org.apache.log4j.Level.toLevel(log4j1Level));
	}
}
