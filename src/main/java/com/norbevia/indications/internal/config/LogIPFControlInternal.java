/*
 * Keeps process-wide static state for the logging framework: a host address and time-zone offset
 * computed once at class load, a reference count of initialize/stop calls, a lazily created CAM
 * signing session, file-watch threads and localized error messages. Each successful initialize
 * increments counterRef, and only the stop call that brings it back to zero stops the watchers and
 * loggers. configure needs a prior initialize, and it becomes a no-op after the file-based
 * overload succeeds. generateSessionID hashes a passport id through the signing session and
 * prefixes the result with a dye-trace flag.
 */
package com.norbevia.indications.internal.config;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.CCLResolveInetAddress;
import com.norbevia.cclcfgapi.CCLStartupConfiguration;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.LogIndication;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * LogIPFControlInternal is for internal use only and should not be accessed directly.
 * It is called by LogIPFControl to initialize/reconfigure/stop log4j jobs.
 * 
 */
public class LogIPFControlInternal
{
	/**
	 * Raw bytes of the address chosen by the static initializer; stays null when no address could
	 * be found.
	 */
	protected static byte[] m_ipaddr;
	/**
	 * Textual form of the same address, wrapped in brackets for IPv6; setPropForIPFTesting may
	 * overwrite it.
	 */
	protected static String m_ipaddrStr;
	/**
	 * Local offset from UTC in minutes, including daylight saving; getTimeZoneOffset refreshes it.
	 */
	protected static short m_tzOffset;
	
	public static byte[] get_ipaddr(){ return m_ipaddr; }
	public static String get_ipaddrStr(){ return m_ipaddrStr; }
	
	static 
	{
		InetAddress addr = null;
		StringBuffer sb = new StringBuffer();
		CCLStartupConfiguration config = new CCLStartupConfiguration();		
		config.getValue("externalDispatcher", false, sb);
		String wdExternalURL = sb.toString();
		
		try {
			URI wdExternalURI = new URI(wdExternalURL);
			String wdHostName = wdExternalURI.getHost();
			InetAddress serverAddress = InetAddress.getByName(wdHostName);
			if(wdHostName == null || serverAddress == null
					|| !wdHostName.equals(serverAddress.getHostAddress() )){
				serverAddress = null;
			}
			addr = serverAddress;
		} catch (URISyntaxException e) {
			LogIPFLog.error("LogIPFControl Dispatcher domain is not valid format.");
		} catch (UnknownHostException e) {
			LogIPFLog.error("LogIPFControl couldn't find host name network interface");
		}
		
		// Falls back to the local host, and to loopback if the local host cannot be resolved.
		if(addr == null){
			try {
				addr = CCLResolveInetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				LogIPFLog.error("LogIPFControl couldn't find host name network interface");
				addr = CCLResolveInetAddress.getLoopbackAddress();
			}
   	    }
   	    
   	    if ( addr != null ) {
   	        m_ipaddr = addr.getAddress();
   	        m_ipaddrStr = addr.getHostAddress();
   	        // Only IPv6 text contains a colon; the brackets follow URI host syntax.
   	        if (m_ipaddrStr.indexOf(':') != -1 )
   	        {
   	        	m_ipaddrStr = "["+m_ipaddrStr+"]";
   	        }
    	}
    	else {
   	        LogIPFLog.error("LogIPFControl couldn't find local loopback network interface");
       	}

        //get time zone offset
       	Calendar cal = Calendar.getInstance();
       	// Both offsets are in milliseconds. For example, UTC+1 during summer time gives (3600000 +
       	// 3600000) / 60000 = 120.
       	m_tzOffset = (short)( (cal.get(Calendar.ZONE_OFFSET) +
                               cal.get(Calendar.DST_OFFSET) ) / (60 * 1000));	    	    	    	      
	}

    /**
     * Created on first demand by initCAMCrypto and reused afterwards; generateSessionID requires
     * it unless the test flag is set.
     */
    private static SigningSession m_CAMSigningSession = null;
	private static final char[] hex_chars = { '0','1','2','3','4','5','6','7',
											  '8','9','A','B','C','D','E','F'};
	/**
	 * When true, crypto setup is skipped and session ids are built from unhashed bytes.
	 */
	private static boolean m_bIsForIPFTest = false;												  

    /**
     * Set only by a successful file-based initialize; stop does not clear it.
     */
    private static boolean m_bIsInitUsingConfigFile=false;
	/**
	 * Writes two uppercase hex digits per byte, high nibble first. Masking before the shift keeps
	 * negative bytes in range: 0xA7 gives (0xA0)>>4 = 10 -> 'A' and 7 -> '7', so "A7".
	 */
	private static String hexify( byte[] bytes ) 
	{
		StringBuffer sb = new StringBuffer( bytes.length * 2 );
		for( int i = 0; i < bytes.length; i++ )
		{
			byte b = bytes[i];
			sb.append(hex_chars[(b & 0xF0)>>4]).append(hex_chars[(b & 0x0F)]);
		}
		return sb.toString();
	}

	public static void setForIPFTesting()
	{
		m_bIsForIPFTest = true;
	}
	
	/**
	 * Overrides the address string from the static initializer and sets the dispatcher id used by
	 * the configuration code.
	 */
	public static void setPropForIPFTesting( String ipstr, int procID )
	{
		m_bIsForIPFTest = true;
		m_ipaddrStr = ipstr;
		LogIPFConfigure.DispatcherID = procID;
	}


	
	public static boolean isInitUsingConfigFile(){ return m_bIsInitUsingConfigFile; }
	
	/**
	 * localized error messages, indexed by error code
	 */
	static String[] m_errMsgString = new String [7];
	/**
	 * Counts successful initialize calls not yet matched by stop; zero means the loggers are not
	 * set up.
	 */
	protected static long counterRef = 0;
    /**
     * Threads started by startWatchThreads; the list is emptied once they are stopped.
     */
    protected static ArrayList<Thread> m_listWatchThreads = new ArrayList<Thread>();
	/**
	 * Created only by the no-argument initialize, so observers cannot be registered before that
	 * call.
	 */
	protected static LogConfigurationObservable m_configObservable = null;

	/**
	 * Initialize log4j framework using an external log4j configuration file
	 * @param configFilename external configuration file name
	 * @return boolean result; true -> success; false -> failure
	 */
	public static synchronized boolean initialize (String configFilename)
	{
		LogIPFLog.debug("LogIPFControlInternal::initialize(configFilename) - begin. config file name: " + configFilename);
		boolean result = true;

		// A repeat call only adds a reference, so each caller can later call stop once.
		if(counterRef > 0)
		{
			LogIPFLog.debug("LogIPFControlInternal::initialize(configFilename) - counterRef > 0, IPF has been initialized, return true.");
			counterRef++;
			return result;
		}

		// Crypto must be ready before loggers are configured; a failure leaves counterRef at zero.
		if(!initCAMCrypto()){
			LogIPFLog.warn("LogIPFControlInternal::initialize() - initCAMCrypto() failed, return false.");
			return false;
		}
		
		// Create ICCLConfiguration interface objects
		try
		{
			String fileName;
			ICCLConfiguration myConf = CCLConfigurationFactory.createConfiguration();
			try
			{
				myConf.init();
				fileName = myConf.resolveEffectivePath(configFilename);
			}
			catch(CCLConfigurationException e1)
			{
				LogIPFLog.warn("LogIPFControlInternal::initialize(configFilename) - " +
										   "ICCLConfiguration.init() call failed with ", e1);
				// Without a working configuration object, the name is used as given instead of
				// resolved.
				fileName = configFilename;
			}
			LogIPFLog.debug("LogIPFControlInternal::initialize(configFilename) - resolved file name: "+fileName);
			File logFile = new File(fileName);
			// A missing file returns false without counting a reference, so a matching stop does
			// nothing.
			if(logFile.exists())
			{
				LogIPFConfigure.configAndInitIPFLoggers(fileName);
				++counterRef;
				// Error strings are loaded only after the loggers are configured.
				LogIPFControlInternal.getStrings();
				m_bIsInitUsingConfigFile = true;
			}
			else
			{
				result = false;
			}
		}
		catch (Exception ex)
		{
		    LogIPFLog.warn("LogIPFControlInternal::initialize(configFilename) - Exception ", ex );
			result = false;
		}

		LogIPFLog.debug("LogIPFControlInternal::initialize(configFilename) - end");
		return result;	
	}

    /**
     * Daemon status keeps the watchers from holding the JVM open. A Thread can be started only
     * once, which is why stopWatchThreads clears the list.
     */
    private static synchronized void startWatchThreads() 
    {
        LogIPFLog.debug( "LogIPFControlInternal::startWatchThreads()." );
        Iterator<Thread> it = m_listWatchThreads.iterator();
        while ( it.hasNext() ) {
            Thread th = it.next();
            if ( th != null ) {
				th.setDaemon(true);
                th.start();
            }
        }
    }
    
    /**
     * Interrupts each watcher and then waits for it to finish, so no watcher is still running when
     * the loggers are shut down.
     */
    private static synchronized void stopWatchThreads() 
    {
        LogIPFLog.debug( "LogIPFControlInternal::stopWatchThreads()." );
        Iterator<Thread> it = m_listWatchThreads.iterator();
        while ( it.hasNext() ) {
            Thread th = it.next();
            if ( th != null ) {
                th.interrupt();
                try {
                    th.join();
                } catch (InterruptedException e) {
                    LogIPFLog.debug("LogIPFControlInternal::stopWatchThreads() - file watch thread interrupted during join.",e);
                }
                LogIPFLog.debug( "LogIPFControlInternal::stopWatchThreads() - " + th.getClass() );
           }
        }
        // stopped threads cannot be started again
        m_listWatchThreads.clear();
    }

	/**
	 * Initialize log4j framework using default log4j configuration
	 * calls LogIPFConfigure.configWithDefaultClientSettings()
	 * @return boolean result value; true -> success; false -> failure
	 */
	public static synchronized boolean initialize()
	{
		LogIPFLog.debug("LogIPFControlInternal::initialize() - begin.");
		boolean result = true;

		if (counterRef > 0)
		{
			LogIPFLog.debug("LogIPFControlInternal::initialize() - counterRef > 0, IPF has been initialized, return true.");
			counterRef++;
			return result;
		}

		// Unlike the file-based overload, the strings are loaded here before the crypto check,
		// even if initialization then fails.
		LogIPFControlInternal.getStrings();		

		if(!initCAMCrypto()){
			LogIPFLog.warn("LogIPFControlInternal::initialize() - initCAMCrypto() failed, return false.");
			return false;
		}

		// Problems while setting up the watcher are only logged; the default configuration is
		// still attempted.
		try {

            LogIPFControlInternal.m_configObservable = new LogConfigurationObservable();

            // Create local config object
            ICCLConfiguration aConf = CCLConfigurationFactory.createConfiguration();
            aConf.init();


            // configuration file look-up info for the log4j configuration file
            String log4j2configfilePath = aConf.resolveEffectivePath("../configuration/data/logging");
            // Watches the resolved logging directory and hands changes to the notify acceptor.
            m_listWatchThreads.add(new LogFileWatcher(log4j2configfilePath, new IPFConfigNotifyAcceptor(log4j2configfilePath)));
            startWatchThreads();

        } catch (Exception e) {
            LogIPFLog.warn("LogIPFControlInternal::initialize() - Unknown error during initialize:", e);
        }

        try
		{
			// Only success here counts a reference.
			LogIPFConfigure.configWithDefaultClientSettings();
			counterRef++;
		}
		catch (Exception ex)
		{
		    LogIPFLog.warn("LogIPFControlInternal::initialize() -  exception while calling LogIPFConfigure.configWithDefaultClientSettings()", ex );
			// Not initialized, so stop() will not stop the watcher: it is stopped here.
			stopWatchThreads();
			result = false;
		}
		LogIPFLog.debug("LogIPFControlInternal::initialize() - end with counterRef = '"+counterRef+"'");
		return result;
	}

	/**
	 * Set/reconfigure the log4j configuration settings
	 * @param cclConfig Configuration object created according to specs
	 * @return true/false
	 */
	public static synchronized boolean configure(ICCLConfiguration cclConfig)
	{
		// The checks run in order: file-based init short-circuits with true, then a missing
		// initialize or a null config returns false.
		LogIPFLog.debug("LogIPFControlInternal::configure(cclConfig) - begin.");

		boolean result = true;
		if (isInitUsingConfigFile()){
			LogIPFLog.debug("LogIPFControlInternal::configure(cclConfig) -  IPF is initialized by an specified config file, return true.");
			return result;
		}

		if (counterRef == 0)
		{
			LogIPFLog.warn("LogIPFControlInternal::configure(cclConfig) - not initialized yet, call LogIPFControl.initialize first. return false");
			return false;
		}

		if (cclConfig == null)
		{
			LogIPFLog.debug("LogIPFControlInternal::configure(cclConfig) - ICCLConfiguration is null, return false");
			return false;
		}

		try
		{
			LogIPFConfigure.clientInitialize(cclConfig);
			// Marks that a client configuration has been applied; the final stop clears it.
			if(!m_isConfigurationDone){ m_isConfigurationDone = true; }
		}
		catch (Exception ex)
		{
		    LogIPFLog.warn("LogIPFControlInternal::configure(cclConfig) - exception while calling LogIPFConfigure.clientInitialize(cclConfig):", ex );
			result = false;
		}
		LogIPFLog.debug("LogIPFControlInternal::configure(cclConfig) - end.");
		return result;
	}

    protected static boolean m_isConfigurationDone = false;

	/**
	 * Stop the logging engine
	 */
	public static synchronized void stop()
	{
		LogIPFLog.debug("LogIPFControlInternal::stop() - begin.");
		// The short-circuit keeps counterRef from going below zero, so extra stop calls are
		// harmless. Shutdown happens only on the transition from 1 to 0.
		if( counterRef > 0 && --counterRef ==0)
		{
			LogIPFLog.debug("LogIPFControlInternal::stop() - (--counterRef == 0), stop watch dog thread and shutdown loggers.");
            stopWatchThreads();
            LogIPFConfigure.stopIPFLoggers();

            m_isConfigurationDone = false;
		}
		LogIPFLog.debug("LogIPFControlInternal::stop() - end.");
	}

	/**
	 * Load Log_*.properties localized strings
	 */
	public static void getStrings()
	{
		// get locale
		ICCLConfiguration myConf = CCLConfigurationFactory.createConfiguration();
		// Parses serverLocale on '_' or '-': "de_AT" or "de-AT" gives Locale("de","AT"), and "fr"
		// gives Locale("fr",""). An empty value or a configuration failure uses the JVM default.
		Locale here ;
		try
		{
			myConf.init();
			String localeString = myConf.getValue("serverLocale", false);
			if (localeString.length() != 0)
			{
				StringTokenizer st = new StringTokenizer(localeString, "_-", false);
				String languageLoc = st.nextToken();
				if (st.hasMoreTokens())
				{
					String countryLoc = st.nextToken();
					here = new Locale(languageLoc, countryLoc);
				}
				else
				{
					here = new Locale(languageLoc,"");
				}
			}
			else
			{
				here = Locale.getDefault();
			}
		}
		catch (CCLConfigurationException ex)
		{
			here = Locale.getDefault();
		}
		
		// fill m_errMsgString with localized strings
        ResourceBundle textvals   = null;
        try
        {
            // Looks up the "Log" bundle for that locale. A missing key stops the filling, and
            // later slots keep their previous values or stay null.
            textvals   = ResourceBundle.getBundle("Log", here);
            m_errMsgString[0] = textvals.getString("err0");
            m_errMsgString[1] = textvals.getString("err1");
            m_errMsgString[2] = textvals.getString("err2");
            m_errMsgString[3] = textvals.getString("err3");
            m_errMsgString[4] = textvals.getString("err4");
            m_errMsgString[5] = textvals.getString("err5");
            m_errMsgString[6] = textvals.getString("err6");
        }
        catch (MissingResourceException ex)
        {
            LogIPFLog.debug( "LogIPFControlInternal::getStrings() - Log_"+here.getLanguage()+".properties missing." );
        }
    }

	/**
	 * Get an error message
	 * @param errCode error code
	 * @return error message
	 */
	public static String getErrMsg(short errCode)
	{
		// Only codes 0 to 6 map to array slots; other codes return null rather than throwing.
		if (errCode < 0 || errCode > 6)
		{
			return null;
		}
		else
		{
			return m_errMsgString[errCode];
		}
	}
	
	/**
	 * Does nothing until the no-argument initialize has created the observable.
	 */
	public static void addConfigObserver( Observer o )
	{
		if (m_configObservable != null) {
			m_configObservable.addObserver(o);
		}
	}
	public static void notifyConfigObservers()
	{
		if (m_configObservable != null) {
			// The observable must be marked changed, or notifyObservers would skip its observers.
			m_configObservable.setChanged();
			m_configObservable.notifyObservers();
		}
	}

	/**
	 * Caches a non-null session. A null result leaves the field null, so a later call tries again.
	 */
	private static synchronized boolean initCAMCrypto()
	{	
		LogIPFLog.debug("LogIPFControlInternal::initCAMCrypto() - begin.");
		if( true == m_bIsForIPFTest )
		{
			LogIPFLog.debug( "LogIPFControlInternal::initCAMCrypto() - This is just for IPF testing, " +
							 "no need to initialize CAMCrypto stuff, return true." );
			return true;
		}
		if( null == m_CAMSigningSession )
		{
			m_CAMSigningSession = LogIPFConfigure.initCAMCrypto();
		}
		return (m_CAMSigningSession != null);
	}

	/**
	 * A null or empty passport id is passed through unhashed; with null flags, a null id gives the
	 * prefix followed by "1:null".
	 */
	public static String generateSessionID( String passportId, boolean[] flags ) throws Exception
	{
		if( null == passportId || 0 == passportId.length() )
		{
			// no passport id, nothing to hash
			return addFlagToSessionID(passportId, flags);
		}
		String sessionID = "";
		if( null != m_CAMSigningSession )
		{
			try 
			{ 
				// hash the passport id to use it as session id  
				byte[] hashObj = m_CAMSigningSession.hash(passportId.getBytes("UTF-8"));
				if( null != hashObj )
				{
					sessionID = hexify(hashObj);
				}
				else
				{
					LogIPFLog.warn("LogIPFControlInternal::generateSessionID -- m_CAMSigningSession.hash() return null. ");
				}
			}
			catch (Exception e) 
			{
				LogIPFLog.error("LogIPFControlInternal::generateSessionID -- Could not hash the session id, throw the exception. ", e);
				throw e;
			}
		}
		else
		{
			if( true == m_bIsForIPFTest )
			{
				LogIPFLog.debug("LogIPFControlInternal::generateSessionId -- m_CAMSigningSession == null and this is just for testing, " +
								"we don't need to hash the passport id for real, just use as it is.");
				// In test mode the platform-default bytes of the id are hex-encoded, so "AB"
				// becomes "4142".
				byte[] hashObj = passportId.getBytes();
				sessionID = hexify(hashObj);
			}
			else
			{
				String msg = "LogIPFControlInternal::generateSessionID -- the CAM signing session is null, could not hash the session id.";
				LogIPFLog.error(msg);
				throw new Exception(msg);
			}
		}
		return addFlagToSessionID(sessionID, flags);
	}

	/**
	 * Only an explicit false in flags[0] turns dye tracing off; a null or empty array keeps "1".
	 * For example, flags {false} with id "AB" gives the prefix followed by "0:AB".
	 */
	public static String addFlagToSessionID( String sessionId, boolean[] flags )
	{
		String enableDyeTrace = "1";
		if( flags != null &&
			flags.length > 0 &&
			flags[0] == false )
		{
			enableDyeTrace = "0";
		}
		return LogIndication.SESSION_ID_FLAG_PREFIX + enableDyeTrace + ":" + sessionId;
	}

	/**
	 * Recomputed on every call so that daylight-saving changes are picked up; it also updates the
	 * shared field.
	 */
	public static short getTimeZoneOffset()
	{
		Calendar cal = Calendar.getInstance();
		m_tzOffset = (short)( (cal.get(Calendar.ZONE_OFFSET) +
							   cal.get(Calendar.DST_OFFSET) ) / (60 * 1000));
		return m_tzOffset;
	}
}
