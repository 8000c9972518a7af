/*
 * Writes each indication to the Windows NT event log through a log4j 1 NTEventLogAppender, with
 * the event's level as the event category. The event is converted to an indication. Its level is
 * replaced by INFO, or by WARN for an audit access indication whose status is "success" in any
 * case, and its toString text is what gets logged.
 */
package com.norbevia.indications.appenders;

import com.norbevia.indications.ILogAuditAccessIndication;
import com.norbevia.indications.LogIndication;

import java.util.Optional;

import org.apache.log4j.nt.NTEventLogAppender;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "LogWindowsEventLogAppender", category = "Core", elementType = "appender", printObject = true)
public class LogWindowsEventLogAppender extends LogAbstractAppender	{

	private static final String SUCCESS = "success";

	private final NTEventLogAppender ntAppender = new NTEventLogAppender();

	public LogWindowsEventLogAppender(String name, Filter filter, Layout<String> layout, String server, String source) {
		// The source is set before activateOptions, which registers the event source under the
		// name set at that time.
		super(name, filter, layout, true, Property.EMPTY_ARRAY);
		// Assign the source.  If found to be null, assign "IBM Norbevia" as the default source sending indications.
		ntAppender.setSource(Optional.ofNullable(source).orElse("IBM Norbevia"));
		ntAppender.activateOptions();
	}

	@PluginFactory
	public static LogWindowsEventLogAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter, @PluginElement("Layout") Layout<String> layout, @PluginAttribute("server") String server, @PluginAttribute("source") String source) {
		return new LogWindowsEventLogAppender(name, filter, layout, server, source);
	}

	@Override
	public void append(LogEvent event)	{

		if (event == null)
			return;

	    // The category is read from the original event before conversion, so it keeps the event's
	    // log4j 2 int level (for example 400 for INFO) even though the indication's level is
	    // overwritten below.
	    int	nt_category = event.getLevel().intLevel();
		LogIndication	ind = toLogIndication(event);

		if ( ind == null )
			return;

		// The indication level defaults to INFO.
		Level newLevel = Level.INFO;

        /*
         *  Successful access indications are set to WARN.
         */
        if ( ind instanceof ILogAuditAccessIndication ) 	{
        	String	status = ((ILogAuditAccessIndication)ind).getStatus();
        	if( SUCCESS.equalsIgnoreCase(status) )
        		newLevel = Level.WARN;
        }
        // The previous level is always discarded. For example, an ERROR event carrying a
        // successful audit access indication is stored as WARN (300), while its category stays
        // 200.
        ind.setLevel(newLevel.intLevel());
        ntAppender.append( ind.toString(), nt_category);
	}
}
