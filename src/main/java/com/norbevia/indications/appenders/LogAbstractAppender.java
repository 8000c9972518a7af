/*
 * Base for Log4j 2 appenders that need the LogIndication carried inside a log event. Subclasses
 * implement append; toLogIndication recovers the indication from the event message itself or from
 * its first parameter, and safeClose closes an object stream while ignoring errors.
 */
package com.norbevia.indications.appenders;

import com.norbevia.indications.LogIndication;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.message.Message;

/**
 * Abstract class for custom appenders that will be applied to the loggers.
 */
public abstract class LogAbstractAppender
		extends
			AbstractAppender {
	protected LogAbstractAppender(final String name, final Filter filter,
			final Layout<? extends Serializable> layout,
			final boolean ignoreExceptions, final Property[] properties) {
		// Whatever layout, ignoreExceptions and properties are passed, the superclass gets no
		// layout, ignoreExceptions true and no properties.
		super(name, filter, null, true, Property.EMPTY_ARRAY);
	}

	public abstract void append(LogEvent event);

	/**
	 * Returns null for a null event, or when neither the message nor its first parameter is a
	 * LogIndication; a message that is itself an indication wins over its parameters.
	 */
	protected LogIndication toLogIndication(LogEvent event) {
		if (event == null) {
			return null;
		}

		LogIndication ind = null;

		final Message eventMessage = event.getMessage();

		if (isLogIndication(eventMessage)) {
			ind = (LogIndication) eventMessage;
		} else {
			// Parameters may be null or empty, so both are checked before reading the first one.
			final Object[] params = eventMessage.getParameters();

			if (params != null && params.length > 0
					&& isLogIndication(params[0])) {
				ind = (LogIndication) params[0];
			}
		}

		return ind;
	}

	private boolean isLogIndication(final Object obj) {
		return (obj instanceof LogIndication);
	}

	/**
	 * A null stream is skipped and an IOException from close is swallowed.
	 */
	protected void safeClose(final ObjectOutputStream oos) {
		if (oos != null) {
			try {
				oos.close();
			} catch (final IOException e) {
				// we are not too worried about this
			}
		}
	}

}
