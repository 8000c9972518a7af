package com.norbevia.indications.appenders;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.ILogIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogIndication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * The LogTCPSocketAppender sends indications to the Log Service instead of writing them to files.
 * 
 * <p>
 * If the Log Service runs in the same JVM, indications are passed to it directly.  Otherwise the appender
 * establishes a socket connection with the Log Service on the configured host and port and streams indications to it.
 * If the connection to the log service fails or if an exception occurs while streaming indications, failover mechanism kicks in and the indications are logged to a temporary recovery file on 
 * the same machine where the client resides.  The appender sends those indications over once the connection has been re-established.
 * 
 */
@Plugin(name = "LogTCPSocketAppender", category = "Core", elementType = "appender", printObject = true)
public class LogTCPSocketAppender
	extends LogAbstractAppender
 
{
	/**
	 * Passed as bytes to CAMFactory.initialize in the static block; a failed initialize leaves
	 * m_cf null, and then connect() always returns false and no socket is ever opened.
	 */
	private final static String KEY_IPF = "<initializeDocument><serviceID>IPF</serviceID></initializeDocument>";

	protected	static final int	DEFAULT_PORT =  9362;					/**< The default port for the socket to listen on. */
	protected	static	final	int	DEFAULT_RECONNECTION_DELAY	=	30 * 1000;	/**<	The default time to wait in milliseconds before attempting another connection to the Log Service. */
	protected	static	final	int	MAX_RECONNECTION			=	5;			/**<	The default number of times to attempt reconnection. */
	protected	static	final	int	RECOVERY_FILE_MAX_SIZE		=	1024 * 1024; /**<	The maximum size of each recovery file. */

	/**
	 * Host name of the Log Service component to which you are taking indications.
	 */
	protected	String				m_remoteHost;				/**< The name of the remote host where the <i>LogService</i> resides. */ 
	protected	int					m_port = DEFAULT_PORT;		/**< The port on which the <i>LogService</i> component listens for indications. */
	protected	int					m_reconnectionDelay = DEFAULT_RECONNECTION_DELAY;
	protected	boolean				m_locationInfo = false;		/**< Location information flag. */
	private		boolean				m_secure = false;			/**< Use a secure socket.  Defaults to standard socket connection. */
	protected	ObjectOutputStream	m_appendStream;			/**< Stream on the socket to talk to the remote <i>LogService</i>. */
	protected	ObjectOutputStream	m_recoveryObjectStream;	/**< Stream to the recovery file. */
	protected	File				m_recoveryFile;				/**< The recovery file name. */
	protected	String				m_recoveryDirectory;	/**< The directory where recovery files for remote indications are stored. */
	protected	volatile	boolean	m_closed;					/**< Indicates whether or not this appender has been closed. */

	private 	Connector			m_connector;
	private		Object				m_inProcessServer;					/**< Reference to the Log Service.  Will be non-null if the Log Service exists in the same JVM. */
	private		Method				m_inProcessServerLogMethod;			/**< Reference to the Log Service log API if appending directly to the Log Service.*/
	private		boolean				m_inProcessServerInitialized;	/**< Flag to indicate if the in-process Log Service has been initialized. */
	private		static	CAMFactory	m_cf;

	static {
		m_cf = new CAMFactory();
		byte[] initDocument = KEY_IPF.getBytes();
		try {
			m_cf.initialize(initDocument);
		} catch ( Exception e ) {
	    	LogIPFLog.error("LogTCPSocketAppender -- Cannot initialize CAMFactory.", e);
    		m_cf = null;
		}
	}

	/**
	 * Creates a new <code>LogTCPSocketAppender</code>.
	 * 
	 * @param name
	 *            The name of this appender.
	 */
	public LogTCPSocketAppender(String name, Filter filter, String host, int port)
	{
		super(name, filter, null, true, Property.EMPTY_ARRAY);
		m_remoteHost = host;
		m_port = port;
		// Called during construction, so a failed connection already falls back to the recovery
		// file and starts a Connector thread.
		activateOptions();
	}
	
	/**
	 * 
	 * @param name The name of the appender.
	 * @param filter The filter configured within the appender.
	 * @param host Appender parameter: Host
	 * @param port Appender parameter: Port, DEFAULT_PORT when not given
	 * @return Valid appender instance.
	 */
	@PluginFactory
	public static LogTCPSocketAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter, @PluginAttribute("Host") String host, @PluginAttribute(value = "Port", defaultInt = DEFAULT_PORT) int port )
	{
		return new LogTCPSocketAppender(name, filter, host, port);
	}

	/**
	 * Initializes the direct append capabilities of this appender.  Direct appending is only supported when the Log Service is running
	 * in the <b>same</b> JVM as this appender.
	 */
	private void initDirectAppend()
	{
		m_inProcessServer = LogIPFControl.getInProcessServer();
		if(null != m_inProcessServer)
		{
			Class<?>	inProcessServerClass = m_inProcessServer.getClass();
			if(null != inProcessServerClass)
			{
				try
				{
					// Only a public log(byte[]) method qualifies; if it is missing, the method
					// stays null and append() uses the socket.
					m_inProcessServerLogMethod = inProcessServerClass.getMethod("log",new Class[]{byte[].class});
				}
				catch(NoSuchMethodException nsme)
				{
					LogIPFLog.warn("LogTCPSocketAppender:initDirectAppend() -- Could not find the log method in the Log Service.  The appender will use a TCP/IP socket to send indications.",nsme);
					m_inProcessServerLogMethod = null;
				}
			}
		}
	}

	/**
	 * Sets the name of the remote host where the <i>LogService</i> resides.
	 * @param host  name of the remote host where the <i>LogService</i> resides.
	 */
	public void setRemoteHost(String host)
	{
		m_remoteHost = host;
	}

	/**
	 * Returns the remote host where the <i>LogService</i> resides.
	 * @return The name of the remote host where the <i>LogService</i> resides.
	 */
	public String getRemoteHost()
	{
		return m_remoteHost;
	}

	/**
	 * Set the port to connect to.
	 * @param port to connect to.
	 */
	public void setPort(int port)
	{
		m_port = port;
	}

	/**
	 * Return the port to connect to.
	 * @return port to connect to.
	 */
	public int getPort()
	{
		return m_port;
	}

	/**
	 * Returns true if this appender will use a secure connection to the remote log service.
	 * @return boolean True indicates that this appender will use a secure connection.
	 */
	public boolean getSecure()
	{
		return m_secure;
	}

	/**
	 * Sets the indicator to use a secure connection to the remote log service.
	 * @param val Set to true to enable the secure connection, false otherwise.
	 */
	public void setSecure(boolean val)
	{
		m_secure = val;
	}


	/**
	 * Set the duration to wait before reconnecting after a connection error.
	 * @param delay The duration to wait in milliseconds before attempting reconnection.
	 */
	public void setReconnectionDelay(int delay)
	{
		m_reconnectionDelay = delay;
	}

	/**
	 * Get the duration to wait before reconnecting after a network failure.
	 * 
	 * @return the duration to wait in milliseconds before attempting reconnection.
	 */
	public int getReconnectionDelay()
	{
		return m_reconnectionDelay;
	}

	/**
	 * @param locationInfo
	 */
	public void setLocationInfo(boolean locationInfo)
	{
		m_locationInfo = locationInfo;
	}
	
	public boolean getLocationInfo()
	{
		return m_locationInfo;
	}	
	
	public boolean requiresLayout() {
		return false;
	}


	/**
	 * Initializes direct appending to an in-process Log Service and, if that is not available,
	 * opens a TCP connection to the configured remote host:port.
	 */
	public void activateOptions()
	{
		if ( !m_closed )
		{
			// The remote connection is attempted only when no in-process log method was found.
			if(!m_inProcessServerInitialized)
				initDirectAppend();
			
			if(isUsingRemoteConnection())
				connect();
		}
	}

	/**
	 * Determine whether a connection to a remote Log Service has to be established.
	 * 
	 * @return boolean True if there is no in-process Log Service, no open stream, no pending connector and a remote host is set.
	 */
	private boolean isUsingRemoteConnection()
	{
		return null == m_inProcessServerLogMethod && null == m_appendStream && null == m_connector && null != m_remoteHost && m_remoteHost.length() > 0;
	}

	/**
	 * Creates the local stream to the remote Log Service.
	 * 
	 * @return Whether the connection was successful.
	 */
	protected boolean connect()
	{
		if ( null != m_cf )
		{
			try
			{
				Socket	socket = m_cf.createSocket(m_remoteHost, m_port, m_secure);
				// With linger on, close() blocks until unsent data is delivered or the timeout
				// runs out, instead of discarding it.
				socket.setSoLinger( true, 65700 );
				// ObjectOutputStream writes its stream header at construction, so the receiving
				// side must read the stream with an ObjectInputStream.
				m_appendStream = new ObjectOutputStream(socket.getOutputStream());
				// This runs only after m_appendStream is set, so the replayed entries go through
				// writeIndication to the socket. If it ran earlier, they would be written back
				// into a recovery file.
				recoverFiles();
				return	true;
			}
			catch ( Exception se )
			{
				LogIPFLog.error("LogTCPSocketAppender:connect() -- Could not connect to Log Service ["+m_remoteHost+":"+m_port+"].  ",se);
				m_appendStream = null;
				// When connect() is called from the Connector thread, m_connector is still set, so
				// no second thread starts; the running loop retries instead.
				_fireConnector();
				return	false;
			}
		}
		return	false;
	}

	/** 
	 * Close this appender.  All local resources are freed for garbage collection. 
	*/
	public void close()
	{
		if(!m_closed)
		{
			// The flag is set before cleanUp so that directAppend and socketAppend stop writing.
			// Repeated calls do nothing.
			m_closed = true;
			cleanUp();
		}
	}
	
	/**
	 * Clean-up actions to free the resources used by this appender.
	 * This is called by <code>close()</code>.  Derived appenders
	 * should call this as well when overriding <code>close</code>.
	 * This closes the socket and frees resources associated with 
	 * the socket and input/output stream.
	 */

	public void cleanUp()
	{
		// The connector goes first, so a stream it opens while finishing is closed below. It is
		// read once, since it clears the field itself when it exits.
		Connector connector = m_connector;
		if(connector != null)
		{
			// The interrupt ends the connector's sleep; join waits until it has exited before the
			// reference is cleared.
			connector.interrupt();
			try
			{
				connector.join();
			}
			catch(InterruptedException e)
			{}
			m_connector = null;
		}

		if(m_appendStream != null)
		{
			try
			{
				m_appendStream.close();
			}
			catch(java.io.IOException e)
			{
				LogIPFLog.error("LogTCPSocketAppender:cleanUp() -- Error closing the stream to the target host.  ",e);
			}
			m_appendStream = null;
		}

		synchronized(this)
		{
			safeClose(m_recoveryObjectStream);
			m_recoveryObjectStream = null;
		}
	}

	@Override
	public void append(LogEvent event)
	{

		LogIndication	ind = toLogIndication(event);

		if ( ind == null )
			return;

		String	loggerName = event.getLoggerName();

		// A found in-process log method takes precedence over the socket for every event.
		if ( null != m_inProcessServerLogMethod )
		{
			directAppend(loggerName,ind);
		}
		else 
		{
			socketAppend(loggerName,ind);
		}
	}

	/**
	 * Appends indications directly to the in-process Log Service.
	 * 
	 * @param loggerName The logger used; may be null.
	 * @param ind The log indication to write.
	 */
	private void directAppend(String loggerName, ILogIndication ind)
	{
		if ( !m_closed )
		{
			try
			{
				try ( ByteArrayOutputStream baos = new ByteArrayOutputStream(65536)) {	// 64k array.  This is probably an over estimate of the real size of the indication.
					
					try (ObjectOutputStream appendStream = new ObjectOutputStream(baos) ){
								// This uses the same layout as the socket stream: logger name,
								// then indication. A null name makes writeUTF throw, and the
								// indication is logged as a warning and dropped.
								appendStream.writeUTF(loggerName);
								appendStream.writeObject(ind);
								// Closing before toByteArray flushes the stream's buffered block
								// data into baos. Without it, the byte array would be truncated.
								appendStream.close();
								m_inProcessServerLogMethod.invoke(m_inProcessServer, new Object[]{baos.toByteArray()});
					}
				}
			}
			catch ( Exception e )
			{
				LogIPFLog.warn("LogTCPSocketAppender:directAppend() -- IOException while appending indication.  ", e);
			}
		}
	}

	/**
	 * Accepts the filtered and configured indication and writes it to the socket to the
	 *  Log Service on the remote host.  
	 * 
	 * @param loggerName The name of the logger.
	 * @param ind The indication to send.
	 * 
	 */
	protected void socketAppend(String loggerName, ILogIndication ind)
	{
		if (!m_closed)
		{
			writeIndication(loggerName,ind);
		}
		else
		{
			LogIPFLog.debug("LogTCPSocketAppender:socketAppend() -- Cannot send indication because the appender has been closed.");
		}
	}

	/**
	 * Writes the given indication to the socket stream.  In the event an error occurs, the indication
	 * is stored in a recovery file on disk.
	 * 
	 * @param loggerName The name of the logger.
	 * @param ind The indication to write to the socket stream.
	 */
	private void writeIndication(String loggerName, ILogIndication ind)
	{
		// A null logger name or indication is dropped here and is not written to the recovery file
		// either.
		if(null != loggerName && null != ind)
		{
			synchronized(this)
			{
				if(null != m_appendStream)
				{
					try
					{
						m_appendStream.writeUTF(loggerName);
						m_appendStream.writeObject(ind);
						// Clears the stream's handle table, so every indication is written in full
						// and the stream does not keep references to objects already sent.
						m_appendStream.reset();
						m_appendStream.flush();
					}
					catch(IOException ioe)
					{
						LogIPFLog.warn("LogTCPSocketAppender:writeIndication() -- Error occurred while sending indication to target host.  Launching failover mechanism.  ",ioe);
						// The stream is nulled before the connector starts, so later calls go
						// straight to the recovery file until a reconnect sets it again.
						m_appendStream = null;
						_fireConnector();
						writeIndicationToRecoveryFile(loggerName,ind);
					}
				}
				else
				{
					// Log the indication in a recovery file since there is nothing to write to.
					writeIndicationToRecoveryFile(loggerName,ind);
				}
			}
		}
	}

	/**
	 * Writes the indication to the recovery file.  If the recovery file is above a certain size
	 * (LogTCPSocketAppender.RECOVERY_FILE_MAX_SIZE) then a new recovery file is generated.
	 * 
	 * @param ind The indication to write to the recovery file.
	 */
	private synchronized void writeIndicationToRecoveryFile(String loggerName, ILogIndication ind)
	{
		if(null != m_recoveryObjectStream)
		{
			// Check if the recovery file is too big.
			if(m_recoveryFile.length() > RECOVERY_FILE_MAX_SIZE)
			{
				try
				{
					m_recoveryObjectStream.close();
					m_recoveryObjectStream = null;
				}
				catch(IOException ex)
				{}
			}
		}

		// Create a new recovery file if we do not have one.
		if(null == m_recoveryObjectStream)
			generateRecoveryStream();

		if(null != m_recoveryObjectStream)
		{
			try
			{
				m_recoveryObjectStream.writeUTF(loggerName);
				m_recoveryObjectStream.writeObject(ind);
				m_recoveryObjectStream.reset();
				m_recoveryObjectStream.flush();
			}
			catch(IOException ioe)
			{
				LogIPFLog.error("LogTCPSocketAppender.writeIndicationToRecoveryFile() -- Error occurred while writing indication to recovery file.  ",ioe);
			}
		}
	}

	/**
	 * Creates a new recovery stream and recovery file with the current timestamp.
	 */
	private void generateRecoveryStream()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		StringBuffer filename = new StringBuffer();
		filename.append(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based and no field is padded, so the name is a plain digit
		// concatenation of year through second.
		filename.append(cal.get(Calendar.MONTH));
		filename.append(cal.get(Calendar.DATE));
		filename.append(cal.get(Calendar.HOUR_OF_DAY));
		filename.append(cal.get(Calendar.MINUTE));
		filename.append(cal.get(Calendar.SECOND));

		if(null == m_recoveryDirectory)
		{
			ICCLConfiguration	config = CCLConfigurationFactory.getInstance();		
			try
			{
				config.init();
				m_recoveryDirectory = config.resolveEffectivePath("../logs/recovery/remote");
				LogIPFLog.debug("LogTCPSocketAppender::generateRecoveryStream() - Setting recovery directory to: "+m_recoveryDirectory);
				// Verify that the directory exists.  If not, create it.
				File	dir = new File(m_recoveryDirectory);
				if(!dir.exists())
				{
					LogIPFLog.debug("LogTCPSocketAppender::generateRecoveryStream() - Recovery directory does not exist.  Creating it.");
					dir.mkdirs();
				}
			}
			catch(Exception e)
			{
				LogIPFLog.error("LogTCPSocketAppender:generateRecoveryStream() -- Error occurred while trying to resolve the effective path of the recovery directory.",e);
			}
		}

		File	f = new File(m_recoveryDirectory+"/"+filename.toString());
		// A name already taken, by a file of the same second or another time with the same
		// digits, gets a numbered suffix.
		for(int n = 1; f.exists(); n++)
			f = new File(m_recoveryDirectory+"/"+filename.toString()+"_"+n);
		try
		{
			// If the file cannot be created, no stream is opened and the caller's indication is
			// not written.
			if(f.createNewFile())
			{
				m_recoveryObjectStream = new ObjectOutputStream(new FileOutputStream(f));
				m_recoveryFile = f;
			}
		}
		catch(IOException ioe)
		{
			LogIPFLog.error("LogTCPSocketAppender:generateRecoveryStream() -- Error while creating the recovery stream.  ",ioe);
			m_recoveryObjectStream = null;
		}
	}

	/**
	 * Reads indications from all recovery files and writes them over to the Log Service on the remote host.  This method is
	 * invoked by connect() when the appender connects to the remote Log Service.  Recovery files that have been processed
	 * are deleted so that they are not re-processed.
	 */
	private synchronized void recoverFiles()
	{
		if ( null == m_recoveryDirectory )
		{
			ICCLConfiguration	config = CCLConfigurationFactory.getInstance();
			
			try
			{
				config.init();
				m_recoveryDirectory = config.resolveEffectivePath("../logs/recovery/remote");
				File	dir = new File(m_recoveryDirectory);
				if(!dir.exists())
				{
					dir.mkdirs();
				}
			}
			catch(CCLConfigurationException ccle)
			{
				LogIPFLog.warn("LogTCPSocketAppender:recoverFiles() -- CCLConfigurationException when resolve file path '../logs/recovery/remote'.",ccle);
			}
		}

		// Flush the recovery stream if it exists before we process the recovery files.
		if(null != m_recoveryObjectStream)
		{
			try
			{
				m_recoveryObjectStream.close();
			}
			catch(IOException ioe)
			{
				LogIPFLog.debug("LogTCPSocketAppender:recoverFiles() -- Caught IOException while trying to close the recovery stream.",ioe);
			}
			m_recoveryObjectStream = null;
		}

		File	dir = new File(m_recoveryDirectory);
		if(dir.exists() && dir.canRead() && dir.isDirectory())
		{
			// Get all the recovery files in the recovery directory.
			File[]	recoveryFiles = dir.listFiles();
			for(int i=0; i<recoveryFiles.length; i++)
			{
				File f = recoveryFiles[i];
				recoverFile(f);
				// Delete the recovered file.
	    		try
	    		{
	    			 // The file is deleted whether or not recoverFile read all of it.
	    			 f.delete(); 
	    		} catch(Exception e)
	    		{
	    			LogIPFLog.debug("Exception caught while trying to delete recovery file.\n\t", e);
				}
			}
		}
	}

	/**
	 * Recovers the passed in recovery file by reading the indications in the file and sending those indicatons to the Log Service.
	 * 
	 * @param file A file that contains indications that were not sent to the target host previously because the socket was not open.
	 */
	private void recoverFile(File file)
	{
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			ObjectInputStream ois = new ObjectInputStream(bis))
		{
			// Entries are read in the order they were written: the UTF logger name, then the
			// indication object.
			while(0 < ois.available())
			{
				String			loggerName = ois.readUTF();
				ILogIndication	ind = (ILogIndication)ois.readObject();
				// writeIndication takes the same monitor that recoverFiles already holds, which is
				// allowed because Java monitors are reentrant.
				writeIndication(loggerName,ind);              
			}
		}
		catch(IOException e)
		{
			LogIPFLog.warn("LogTCPSocketAppender:recoverFile() -- Error occurred while recovering the recovery file.",e);
		}
		catch(ClassNotFoundException cnfe)
		{
			LogIPFLog.warn("LogTCPSocketAppender:recoverFile() -- Class for indication missing.  Check the classpath.  ",cnfe);
		}
	}

	/**
	 * Fires a <b>Connector</b> thread to attempt re-connection to the remote Log Service.  The <b>Connector</b> thread
	 * will exit once the connection has been successfully established.
	 */
	protected void _fireConnector()
	{
		if(m_connector == null)
		{
			LogIPFLog.debug("LogTCPSocketAppender:_fireConnector() -- Starting a new connector thread.");
			m_connector = new Connector();
			m_connector.setDaemon(true);
			m_connector.setPriority(Thread.MIN_PRIORITY);
			m_connector.start();
		}
	}

	/**
	 * The <b>Connector</b> thread will continue to try to establish a connection to the Log Service.  When
	 * the connection is established, this <b>Connector</b> thread will exit.
	 */
	class Connector extends Thread
	{
		@Override
		public void run()
		{
			while(!isInterrupted())
			{
				try
				{
					// Sleeping comes first, so the first retry happens one delay after the failure
					// (30 * 1000 = 30 s by default).
					sleep(m_reconnectionDelay);
					LogIPFLog.debug("LogTCPSocketAppender.Connector::run() - Attempting connection to "+m_remoteHost+":"+m_port);
					if(connect())
					{
						// Clearing the reference lets a later failure start a new connector, and
						// lets isUsingRemoteConnection see that none is pending. A failure while
						// this connector was still set, in the replay or right after connect,
						// started none, so one is started here.
						synchronized(LogTCPSocketAppender.this)
						{
							m_connector = null;
							if(null == m_appendStream && !m_closed)
								_fireConnector();
						}
						LogIPFLog.debug("LogTCPSocketAppender.Connection:run() -- Connection established.  Exiting connector thread.");
						break;
					}
				}
				catch(InterruptedException e)
				{
					// cleanUp interrupts this thread and joins it. An interrupt that arrives
					// during connect() is seen by the loop test instead.
					m_connector = null;
					break;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return "LogTCPSocketAppender [remoteHost=" + m_remoteHost + ", port=" + m_port + "]";
	}


}
