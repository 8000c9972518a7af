package com.norbevia.indications;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class converts a <code>LogIndication</code> into 
 * a string representation, based on the indication attributes.
 * It also provides the definition of the order and type of each
 * attribute value.
 */
public class LogIndicationRenderer{

    /**
     * Formats in the JVM default time zone. The sender's own offset is printed in the separate
     * column that follows. SimpleDateFormat is not thread-safe, so each thread has its own.
     */
    private final static ThreadLocal<SimpleDateFormat> m_formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    // Not meant to be instantiated.
    private LogIndicationRenderer(){}

    /**
     * Generates a string representation of the contents of
     * a given indication.
     *
     * @param msg String representation of <code>ind</code>
     * @param ind Indication to be formatted.
     */
    public static void render(StringBuilder msg, ILogIndication ind){
	// Columns are tab-separated. Address and port share the first column, joined by a colon.
	msg.append(ind.getIPAddrStr());
	msg.append(":").append(ind.getPort());
	msg.append('\t').append(ind.getProcID());
	msg.append('\t').append(m_formatter.get().format(new Date(ind.getTime())));
	// time zone offset
	int tz = ind.getTimeZoneOffset();
	if (tz >= 0 ) {  // positive direction, a '+' sign
	    msg.append('\t').append("+");
	} else {
	    msg.append('\t'); // No '+' sign
	}
	// get the hours & mins
	int _hour = ( tz - (tz%60) ) / 60;
	int _min = ( tz%60 ) ;
	msg.append( _hour );
	if (_min != 0) {
	    if (_min < 0) { _min = -1*_min; } // remove negative sign
	    msg.append(":").append(_min);
	}
	// Uses the rendered session id, not the stored one.
	msg.append('\t').append(ind.getRenderedSessionID());
	msg.append('\t').append(ind.getRequestID());
	msg.append('\t').append(ind.getSubRequestID());
	msg.append('\t').append(ind.getStepID());
	msg.append('\t').append(ind.getThreadID());
	msg.append('\t').append(ind.getComponentID());
	msg.append('\t').append(ind.getBuildNumber());
	// the lower the # the higher the level ( && the higher the #, the lower the detail )
	// so I'm returning these as opposite values
	// ie :  Dispatcher LEVEL5 - 5
	//   Dispatcher LEVEL4 - 4
	//   Dispatcher LEVEL3 - 3
	//   Dispatcher LEVEL2 - 2
	//   Dispatcher LEVEL1 - 1
	msg.append('\t').append(LogIndication.toInteger(ind.getLevel())); //also 'detail'
	msg.append('\t').append( ind.getLoggerName());
    }
}
