package com.norbevia.indications.appenders;

import com.norbevia.cclcfgapi.CCLResolveInetAddress;
import com.norbevia.indications.ILogAuditIndication;
import com.norbevia.indications.ILogIndication;
import com.norbevia.indications.ILogPerfIndication;
import com.norbevia.indications.ILogTraceIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogIPFLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Sends a remote event over the network via UDP datagrams.
 */
@Plugin(name = "LogLocalUDPAppender", category = "Core", elementType = "appender", printObject = true)
public class LogLocalUDPAppender extends LogAbstractAppender
    {
	/**
	 * Read once, when the class loads.
	 */
	final static int DEFAULT_PORT = LogIPFConfigure.getServerPort();

	/**
	 * 65,507 bytes, the most one UDP datagram carries (65,535 less the IP and UDP headers), is the
	 * size limit that triggers truncation whatever MAX_IND_SIZE is set to.
	 */
	private static final int IPF_MAX_UDP_BUFFER = 65507;

	private boolean m_useInProcessCalls = true;

	InetAddress address; // address to log to

	/**
	 * Port to send datagrams to
	 */
	int port = DEFAULT_PORT;

	DatagramSocket ds;

	/**
	 * The maximum size of an indication packet in bytes.
	 */
	final static int MAX_IND_SIZE = Integer.getInteger("loglocaludpappender.max.size", IPF_MAX_UDP_BUFFER);

	/**
	 * Resolved lazily by the first append. inProcessServerSet stops the lookup from being retried,
	 * even after it fails. It is set once the lookup is done, so a thread that sees it set also
	 * sees the server and its method.
	 */
	private Object inProcessServer = null;
	private Method inProcessServerLogMethod = null;
	private volatile boolean inProcessServerSet = false;

	/* Serializes the indication and hands it directly to the in-process log server */
	private void directAppend(final LogEvent event) {
		final ILogIndication ind = toLogIndication(event);

		if (ind == null) {
			return;
		}

		// Uses the same layout as serializeIndication, a UTF logger name followed by the
		// indication, and passes the bytes to LogService.log(byte[]).
		try (ByteArrayOutputStream directBos = new ByteArrayOutputStream(MAX_IND_SIZE);
		    ObjectOutputStream oos = new ObjectOutputStream(directBos)) {
			oos.writeUTF(event.getLoggerName());
		   	oos.writeObject(ind);
			inProcessServerLogMethod.invoke(inProcessServer,
							new Object[]{directBos.toByteArray()});
		} catch (final Exception e) {
			// Failures are logged and the event is lost, not rethrown.
			LogIPFLog.warn("exception in direct append: ", e);
		}
	}

/**
	 * Sends a remote event over the network via UDP datagrams.
	 * to specific port in local host.
	 */
	private void socketAppend(final LogEvent event)
	{
		// address is null when the constructor could not set up the socket.
		if (address == null)
		{
			LogIPFLog
					.error("LogLocalUDPAppender::socketAppend() - No host is set for LogLocalUDPAppender -- cannot log");
			return;
		}

		final ILogIndication ind = toLogIndication(event);
		if (ind == null) {
			return;
		}

		try
		{
				IndByteArrayOutputStream bos = new IndByteArrayOutputStream(MAX_IND_SIZE);
				serializeIndication(bos, event.getLoggerName(), ind);

				// Attempt to reduce the size of the serialize ind if it does not fit
				// in one datagram
				if (bos.getCount() > IPF_MAX_UDP_BUFFER)
				{
					LogIPFLog.debug("LogLocalUDPAppender::socketAppend() - Stream buffer size exceeds the size:"
							+ bos.getCount() + ". Maximum allowed is: " + IPF_MAX_UDP_BUFFER +
							". The data will be truncated.");

					// Only audit, perf and trace indications are shortened. Other types are
					// serialized again unchanged.
					if (ind instanceof ILogAuditIndication)
					{
						final ILogAuditIndication indAudit = (ILogAuditIndication)ind;
						indAudit.setLogData(truncateLongLogMessage
								(bos.getCount(), indAudit.getLogData()));
					}
					else if (ind instanceof ILogPerfIndication)
					{
						final ILogPerfIndication indPerf = (ILogPerfIndication)ind;
						indPerf.setLogData(truncateLongLogMessage
								(bos.getCount(), indPerf.getLogData()));
					}
					else if (ind instanceof ILogTraceIndication)
					{
						final ILogTraceIndication indTrace = (ILogTraceIndication)ind;
						indTrace.setMessage(truncateLongLogMessage
								(bos.getCount(), indTrace.getMessage()));
					}
					// Serialize again
					bos.reset();
					// The buffer is reset before serializing again, so the packet holds only the
					// shortened copy.
					serializeIndication(bos, event.getLoggerName(), ind);
				}

				// Only the written bytes are sent, not the whole buffer capacity.
				ds.send(new DatagramPacket(bos.getBuffer(), bos.getCount(), address,
						port));
			}
		catch (final Exception e)
		{
			LogIPFLog.warn("LogLocalUDPAppender::socketAppend() - Detected problem with connection: ", e);
		}
	}

	/**
	 * Write the ILogIndication to the given byte stream.
	 *
	 */
	private void serializeIndication(ByteArrayOutputStream bos, String loggerName, ILogIndication ind)
		throws IOException
	{
		// A new ObjectOutputStream per call gives every packet its own stream header.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			oos.writeUTF(loggerName);
			oos.writeObject(ind);
			oos.reset();
		}
	}

	/**
	 * Truncate the long data
	 */
	private String truncateLongLogMessage(int targetSize, String longStr)
	{
		// Eight characters are reserved for "...". For example, with targetSize 70000 the excess
		// is 70000 - 65507 + 8 = 4501, so a 10000-character string keeps 5499 characters plus
		// "...". A string no longer than the excess becomes "...", and an excess of zero or less
		// yields "".
		String resultStr = "";
		int exceedingBytes = targetSize - IPF_MAX_UDP_BUFFER + 8; // reserving for "..." string

		if (exceedingBytes >= longStr.length())
		{
			resultStr = "...";
		}
		else if (exceedingBytes > 0)
		{
			LogIPFLog.debug("LogLocalUDPAppender::truncateLongLogMessage() - Number of characters to be removed from LogData is: " +
					exceedingBytes);
			final StringBuffer str = new StringBuffer(
					longStr.substring(0, longStr.length() - exceedingBytes));
			str.append("...");
			resultStr = str.toString();
		}

		return resultStr;
	}

	public LogLocalUDPAppender(final String name, final Filter filter)
	{
		this(name, filter, DEFAULT_PORT);
	}

    public static LogLocalUDPAppender createAppender(@PluginAttribute("name") final String name,
            @PluginElement("Filter") final Filter filter) {
    	
    	LogIPFLog.info("LogLocalUDPAppender() name = " + name);
    	
        return new LogLocalUDPAppender(name, filter);
    }
	
    /**
     * The factory log4j2 uses for a configuration file, with or without a Port attribute.
     */
    @PluginFactory
    public static LogLocalUDPAppender createAppender(@PluginAttribute("name") final String name,
                                                         @PluginElement("Filter") final Filter filter,
                                                         @PluginAttribute("Port") final int port) {
       	LogIPFLog.info("LogLocalUDPAppender() name = " + name + ", port = " + port);
		
    	// Without a Port attribute log4j2 passes 0: send to the log server port.
    	return (port == 0) ? new LogLocalUDPAppender(name, filter) : new LogLocalUDPAppender(name, filter, port);
    }
    
    // This constructor expose ability to set the port number
	public LogLocalUDPAppender(final String name, final Filter filter, final int port)
	{
		super(name, filter, null, true, Property.EMPTY_ARRAY);

		try
		{
			address = CCLResolveInetAddress.getLoopbackAddress();
			// Binds an ephemeral local port: the log server holds the destination port on loopback.
			// On failure the exception is logged and address is set to null.
			ds = new DatagramSocket(0, address);
		}
		catch (final Exception e)
		{
			LogIPFLog
					.warn("LogLocalUDPAppender(port) - Exception when get ipaddress of localhost: ",
							e);
			address = null;
		}

		this.port = port;
		m_useInProcessCalls = true;
	}

	/**
	 * Sends a remote event over the network via UDP datagrams. Similar to a
	 * DatagramSocket append, but instead sends to a specific port in local
	 * host.
	 * 
	 */
	@Override
	public void append(final LogEvent event) {
		if(event == null) {
			return;
		}
		
		// When in-process calls are disabled, every event goes over UDP.
		if (m_useInProcessCalls == false) {
			socketAppend(event);
			return;
		}

		if (!inProcessServerSet) {
			inProcessServer = LogIPFControl.getInProcessServer();

			if (inProcessServer != null) {
				try {
					// Resolved reflectively by name. Any failure clears inProcessServer, so later
					// events use UDP for the life of this appender.
					final Class<?> inProcessServerClass = Class.forName("com.norbevia.logserver.LogService");

					if (inProcessServerClass != null) {
						inProcessServerLogMethod = inProcessServerClass.getMethod("log", new Class[]{byte[].class});
					} else {
						inProcessServer = null;
					}
				} catch (final Exception e) {
					inProcessServer = null;
				}
			}
			inProcessServerSet = true;
		}

        // Falls back to UDP when no in-process server was found.
        if (inProcessServer != null) {
			directAppend(event);
		} else {
			socketAppend(event);
		}
	}

	public boolean requiresLayout()
	{
		return false;
	}

	/**
	 * @param aPort
	 *            the port to set.
	 */
	public void setPort(final int aPort)
	{
		// Changes only the destination port, not the port the socket is bound to.
		port = aPort;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Setting this false forces UDP; the cached server lookup is kept.
	 */
	public void setUseInProcessServer(final boolean useInProc)
	{
		m_useInProcessCalls = useInProc;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("LogLocalUDPAppender [useInProcessCalls=");
		builder.append(m_useInProcessCalls);
		builder.append(", address=");
		builder.append(address);
		builder.append(", port=");
		builder.append(port);
		builder.append("]");
		return builder.toString();
	}
}
