/*
 * Builds log4j2 configuration for audit logging, both on client processes and on the log server. A
 * static initializer reads the dispatcher and feedback ports and parses the startup XML into two
 * shared static maps: component to services, and service to level. It also loads resource-bundle
 * properties and gets the process id from a native library. clientInitialize reads bootstrap
 * parameters once, refreshes levels and routes the "Audit" logger to a UDP or TCP appender on the
 * log server port. serverInit builds file, database, event log, syslog and consolidator appenders
 * on a "server" logger, beside a feedback UDP appender.
 */
package com.norbevia.indications;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.appenders.LogJDBCAppender;
import com.norbevia.indications.appenders.LogLocalUDPAppender;
import com.norbevia.indications.appenders.LogTCPSocketAppender;
import com.norbevia.indications.appenders.LogTCPSocketConsolidatorAppender;
import com.norbevia.indications.appenders.LogWindowsEventLogAppender;
import com.norbevia.indications.dbstore.LogDbStoreFactory;
import com.norbevia.indications.internal.AuditLoggerNameResolver;
import com.norbevia.indications.internal.LogIPFUtils;
import com.norbevia.indications.internal.config.LogIPFControlInternal;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.CronTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.RegexFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Protocol;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * IPF configuration prepare and build class.
 */
public class LogIPFConfigure {

    /**
     * UDP port that createSyslogAppender always targets; no instance parameter overrides it.
     */
    private static final int DEFAULT_RSYSLOG_PORT = 514;

    /**
     * Connect timeout in milliseconds handed to the syslog builder; 60000 ms is one minute.
     */
    private static final int MAX_CONNECTION_TIME = 60000;

    private static final String EMPTY_STRING = "";

    private static final String APPENDER_REF_TAG = "appender-ref";

    private static final String APPENDER_TAG = "appender";

    /**
     * Name attribute value that marks, in parseIPFStartupParams, the crn instances element whose
     * instance children become server appenders. It is matched with equals, so case matters.
     */
    private static final String APPENDER_VALUE = "appender";

    private static final String LOGGER_VALUE = "logger";

    private static final String AUDITLEVEL = "logLevel";

    private static final String CLASS_ATTR = "class";

    private static final String CONFIGURATION_TAG = "log4j:configuration";

    private static final String PARAMETER_TAG = "parameter";

    private static final String IPF_TAG = "IPF";

    private static final String LABEL_ATTR = "label";

    private static final String LEVEL_TAG = "level";

    private static final String LAYOUT_TAG = "layout";

    private static final String LOGGER_TAG = "logger";

    private static final String CATEGORY_TAG = "category";

    /**
     * Parameter name compared with equals, so case-sensitively, in initializeIPFBootstrapParams;
     * its value replaces m_logServerPort.
     */
    private static final String LOGSERVERPORT = "logServerPort";

    private static final String NAME_ATTR = "name";

    private static final String PARAM_TAG = "param";

    private static final String FILTER_TAG = "filter";

    private static final String REF_ATTR = "ref";

    private static final String RENDERED_CLASS_ATTR = "renderedClass";

    private static final String RENDERER_TAG = "renderer";

    private static final String RENDERING_CLASS_ATTR = "renderingClass";

    private static final String VALUE_ATTR = "value";

    private static final String VALUE_TAG = "value";

    /**
     * Matched with equals in createFileAppender, so case matters here, while the other file
     * parameter names there are compared ignoring case.
     */
    private static final String UTF8ENCODING_VALUE = "useUTF8Encoding";

    private static final String ENABLE_TCP_VALUE = "enableTCPConnection";

    private static final String ENABLE_SSL_VALUE = "enableServerSSL";

    private static final String WORKER_THREADS_VALUE = "workerThreads";

    private static final String ENABLE_VALUE = "enable";

    // CRN auditing services uses a namespace for its configuration objects

    private static final String CRN_DBMS_APPENDER_CLASS = "ipf_database";

    /**
     * Together with the database class above, these class attribute values pick the factory in
     * addAppenders. They are compared ignoring case, and an instance with any other class value
     * gets no appender.
     */
    private static final String CRN_FILE_APPENDER_CLASS = "file";

    private static final String CRN_NTEVENT_APPENDER_CLASS = "eventLog";

    private static final String CRN_REMOTE_APPENDER_CLASS = "consolidator";

    private static final String CRN_SYSLOG_APPENDER_CLASS = "sysLog";

    private static final String CRN_INSTANCE_TAG = "instance";

    private static final String CRN_INSTANCES_TAG = "instances";

    private static final String CRN_PARAMETER_TAG = "parameter";

    private static final String CRN_VALUE_TAG = "value";

    /**
     * The login entry name in CFG.
     */
    public static final String ELEM_CONFIG_LOGIN_ENTRY_NAME = "login.entry.name";

    /**
     * The advanced properties in CFG.
     */
    public static final String ELEM_ADVANCED_PROPERTIES = "advancedProperties";
    
    /**
     * Name of the feedback appender.
     */
    public static final String FEEDBACK_APPENDER = "FeedbackAppender";

    /**
     * Namespace of the crn elements. The QNames below match only elements in this namespace, so an
     * unqualified parameter, instance or value element is not found by the element and elements
     * calls that use them.
     */
    protected static final Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");

    protected static final QName qnParameter = new QName(CRN_PARAMETER_TAG, nsCRN);

    protected static final QName qnInstances = new QName(CRN_INSTANCES_TAG, nsCRN);

    protected static final QName qnInstance = new QName(CRN_INSTANCE_TAG, nsCRN);

    protected static final QName qnValue = new QName(CRN_VALUE_TAG, nsCRN);

    /**
     * Implemented by the library that the static initializer loads with System.loadLibrary;
     * calling it before that load, or when the load failed, throws UnsatisfiedLinkError.
     */
    protected static native int getDispatcherPID();

    /**
     * Copies the text between matches and the replacement into a buffer, scanning left to right;
     * e.g. replace("a.b.c", ".", "/") gives "a/b/c". The pattern must be non-empty, because an
     * empty pattern matches at s again and again without moving s forward.
     */
    private static String replace(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            result.append(replace);
            // Resuming after the whole match keeps matches from overlapping: "aaa" with pattern
            // "aa" and replacement "x" gives "xa".
            s = e + pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }

    /**
     * Port the client appender sends to, UDP or TCP; initializeIPFBootstrapParams overwrites the
     * default when a logServerPort parameter is present.
     */
    private static int m_logServerPort = 9362;

    // m_logFeedbackPort will be set in static block with default value = 9363
    private static int m_logFeedbackPort = 9363;

    /**
     * Set by the static initializer from the port of the internalDispatcher URL. A URL without an
     * explicit port leaves 0, and a malformed URL restores 9300.
     */
    protected static int m_dispatcherPort = 9300;

    /**
     * Replaced by the workerThreads parameter in initializeIPFBootstrapParams and only read
     * through getServerWorkerThreads.
     */
    private static int m_serverWorkerThreads = 10;

    /**
     * Passed as the second argument to getValueElement when the IPF element is read; only
     * setUseEncryptonForTesting changes it.
     */
    protected static boolean useEncryption = true;

    /*
     * Default audit level.
     */
    private static String auditLevel = "5";

    /*
     * This entry is ignored for now.
     */
    private static String auditRTUsageLevel = "";

    /*
     * This entry is ignored for now.
     */
    private static String auditAdminLevel = "";

    /*
     * This entry is ignored for now.
     */
    private static String auditOtherLevel = "";

    /**
     * Written by createFileAppender from a useUTF8Encoding parameter and read by
     * createRollingFileAppender. Being static, a value set by one file instance stays in force for
     * every later rolling file appender, including the default client one, until another instance
     * sets it.
     */
    private static boolean m_useUTF8Encoding = false;

    /**
     * Chosen by the enableTCPConnection parameter; createLogServerAppender builds a TCP appender
     * when true and a UDP appender otherwise.
     */
    private static boolean m_useTCPProtocol = false;

    /**
     * Overwritten from cclConfig.isInternalSSL() on every initializeIPFBootstrapParams call, and
     * applied to the client TCP appender only.
     */
    private static boolean m_useSSL = false;

    /*
     * Flag indicating whether to enable/disable native query.
     */
    private static boolean m_nativeQuery = false;

    private static boolean firstRuntimeInit = true;

    /*
     * Flag for first time configuration call. It will be set to false after the first successful client
     * initialization.
     */
    private static boolean m_firstRuntimeInit = true;

    /**
     * Filled in the static initializer from the IPFInternal resource bundle. It supplies database
     * driver names, connection string templates, SSL suffixes and the Oracle PKI provider class
     * name, all looked up by exact key.
     */
    public static Properties IPFPropRead = new Properties();

    /**
     * Holds the native process id. It stays 0 when loading the library throws SecurityException,
     * becomes 9999 on UnsatisfiedLinkError, and can be replaced through setProcessID.
     */
    public static int DispatcherID = 0;

    /*
     * CFGAPI debug log etc.
     */
    private static String m_dbInitializationStatus = "";

    /**
     * After createJDBCAppender it holds either the full connection string or, when the driver or
     * connection string was blank, the server and database name joined by one space.
     */
    private static String m_dbURL = "";

    private static String m_dbUser;

    private static String m_dbSpecifier;

    /**
     * Set by parseDBParameters from the login.entry.name parameter. It is null when that parameter
     * is absent, because the map gets no default for that key.
     */
    public static String m_LoginEntryName;

    /**
     * Replaced by parseValueElement only when an advancedProperties value has at least one crn
     * parameter child. Otherwise it keeps whatever an earlier database instance left, starting
     * from null.
     */
    public static Properties m_advancedProperties;

    private static String m_dbErrMessage = "";

    private static boolean m_serverFileAppenderExists = false;

    private static boolean m_serverDBAppenderExists = false;

    private static boolean m_serverDBAppenderDefined = false;

    private static boolean m_serverRemoteAppenderExists = false;

    private static boolean m_serverNTAppenderExists = false;

    private static boolean m_serverSyslogAppenderExists = false;

    private static int m_numberOfServerAppenders = 0;

    /**
     * Maps a component id to its service, or to several services joined by semicolons when the
     * component appears under more than one service. It is filled by parseIPFStartup or
     * setDefaultServiceLevels. The concurrent map lets callers read it while initialization writes
     * it.
     */
    private static Map<String, String> m_compServiceMap = new ConcurrentHashMap<String, String>();

    /**
     * Maps a service id to its audit level text such as Minimal. Its key set is the list of known
     * services: initialWithRuntimeConfig only refreshes existing keys, and setServiceLevel rejects
     * unknown ones.
     */
    private static Map<String, String> m_serviceLevelMap = new ConcurrentHashMap<String, String>();

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case; any other value, or no property, gives false.
     */
    public static boolean enableIPFDebug = Boolean.getBoolean("com.ibm.norbevia.ipf.enableDebug");

    /*
     * Logger context shared by the IPF loggers.
     */
    static final LoggerContext IPFLoggerCtx = (LoggerContext) LogManager.getContext(false);

    /**
     * Empty reference array for the per-service loggers. They get no appenders of their own and,
     * being additive, pass events up to their nearest ancestor logger.
     */
    private static final AppenderRef[] NOREFS = {};

    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public LogIPFConfigure() {
    }

    /**
     * Main initialization of the IPF.
     */
    static {
        // A failure while reading the dispatcher URL or feedback port is logged and doStartup
        // still runs. If createConfiguration or init fails, doStartup is skipped and the service
        // maps stay empty, since setDefaultServiceLevels is reached only through doStartup.
        try {
            ICCLConfiguration myConf = CCLConfigurationFactory.createConfiguration();
            myConf.init();
            String dispURLStr = null;
            String feedbackPortStr = null;

            try {
                dispURLStr = myConf.getValue("internalDispatcher", false);
                URL dispURL = new URL(dispURLStr);
                // URL.getPort returns -1 when the URL names no port, and that is stored as 0. A
                // MalformedURLException jumps past the feedbackPort read below, so the feedback
                // port then keeps 9363.
                m_dispatcherPort = dispURL.getPort();
                if (m_dispatcherPort == -1) {
                    m_dispatcherPort = 0;
                }

                feedbackPortStr = myConf.getValue("feedbackPort", false);
                if (null != feedbackPortStr && feedbackPortStr.length() != 0) {
                    // A non-numeric feedbackPort throws NumberFormatException. The inner catches
                    // do not handle it, so it reaches the outer catch and doStartup does not run.
                    m_logFeedbackPort = Integer.parseInt(feedbackPortStr);
                }
            } catch (CCLConfigurationException e) {
                LogIPFLog.error("LogIPFConfigure initialization  - Failed to read Dispatcher URL ", e);
            } catch (MalformedURLException e) {
                m_dispatcherPort = 9300;
            }

            // Both paths are resolved by the configuration object: the startup file first, then
            // the directory whose XML files doStartup merges into the java process node.
            doStartup(myConf.resolveEffectivePath("../configuration/ipfstartup.xml"),
                    myConf.resolveEffectivePath("../configuration/logging"));
        } catch (CCLConfigurationException e) {
            LogIPFLog.error("LogIPFConfigure initialization - ICCLConfiguration.init() call failed", e);
        } catch (Exception e) {
            LogIPFLog.warn("LogIPFConfigure initialization - Unknown error during initialization", e);
        }

        // The bundle is requested with a fixed locale. ResourceBundle falls back through its
        // candidate bundles to the base IPFInternal bundle when no locale-specific one exists; if
        // none exists at all, the warning is logged and IPFPropRead stays empty.
        try {
            ResourceBundle resBund = ResourceBundle.getBundle("com.norbevia.indications.IPFInternal", new Locale("ov",
                    "CA"));
            Enumeration<String> parmNames = resBund.getKeys();
            while (parmNames.hasMoreElements()) {
                String parmName = parmNames.nextElement();
                String parmValue = resBund.getString(parmName);
                if (parmName != null && parmName.length() >= 1) {
                    // Keys of length zero are skipped. A null value would be stored as the empty
                    // string, because a Hashtable-backed Properties cannot hold null.
                    IPFPropRead.remove(parmName);
                    if (parmValue == null) {
                        IPFPropRead.setProperty(parmName, "");
                    } else {
                        IPFPropRead.setProperty(parmName, parmValue);
                    }
                }
            }
        } catch (Exception e) {
            LogIPFLog.warn("LogIPFConfigure initialization - "
                    + "Unable to load resource bundle com.norbevia.indications.IPFInternal(IPFInternal.properties). ", e);
        }

        /*
         * Load IPF JNI custom library.
         */
        LogIPFLog.debug("LogIPFConfigure initialization - before load lib LogIPFConfigure.dll(so)");
        // DispatcherID stays 0 when loading is refused by a SecurityException, and becomes 9999
        // when the library or its native method cannot be linked.
        try {
            System.loadLibrary("LogIPFConfigure");
            DispatcherID = getDispatcherPID();
        } catch (SecurityException e) {
            LogIPFLog.warn("LogIPFConfigure initialization - SecurityException when loading library - Java PID left 0",
                    e);
        } catch (UnsatisfiedLinkError e) {
            LogIPFLog.error("LogIPFConfigure initialization - UnsatisfiedLinkError (" + e.getMessage()
                    + ") Java PID left 9999", e);
            DispatcherID = 9999;
        }
        LogIPFLog.debug("LogIPFConfigure initialization - afer load lib LogIPFConfigure.dll(so)");
    }

    /**
     * Return flag useUTF8Encoding setting.
     * 
     * @return Boolean true or false.
     */
    public static boolean useUTF8encoding() {
        return m_useUTF8Encoding;
    }

    /**
     * Return flag for native query.
     * 
     * @return Boolean true or false.
     */
    public static boolean isNativeQueryEnabled() {
        return m_nativeQuery;
    }

    /**
     * Return flag enableTCPConnection setting.
     * 
     * @return Boolean true or false.
     */
    public static boolean enableTCP() {
        return m_useTCPProtocol;
    }

    /**
     * Return flag for SSL usage.
     * 
     * @return Boolean true or false.
     */
    public static boolean enableSSL() {
        return m_useSSL;
    }

    /**
     * Retrieves logServerPort value.
     * 
     * @return Integer - port number. Default : 9362.
     */
    public static int getServerPort() {
        return m_logServerPort;
    }

    /**
     * Retrieves port number from dispatcher.
     * 
     * @return Integer - port number.
     */
    public static int getDispatcherPort() {
        return m_dispatcherPort;
    }

    /**
     * Retrieves feedbackPort value.
     * 
     * @return Integer - port number. Default : 9363.
     */
    protected static int getFeedbackPort() {
        return m_logFeedbackPort;
    }

    /**
     * Retrieves workerThreads value.
     * 
     * @return Integer - number of worker threads. Default : 10.
     */
    public static int getServerWorkerThreads() {
        return m_serverWorkerThreads;
    }

    /**
     * Overrides the id obtained from the native library in the static initializer.
     */
    public static void setProcessID(int procID) {
        DispatcherID = procID;
    }

    /**
     * Initialize CAM and retrieve signing session.
     * 
     * @return SigningSession
     */
    public static SigningSession initCAMCrypto() {
        // Returns null, after logging, when the factory cannot be initialized, when it throws, or
        // when it yields no session, so callers must check the result. The initialization document
        // names IPF as the service id, and this class keeps no reference to the session.
        LogIPFLog.debug("LogIPFConfigure::initCAMCrypto() - begin.");
        SigningSession CAMSigningSession = null;
        try {
            CAMFactory cf = new CAMFactory();
            // INITIALIZE CAMFACTORY
            String initDocument = "<initializeDocument><serviceID>IPF</serviceID></initializeDocument>";
            cf.initialize(initDocument.getBytes());
            // CREATE SIGNING SESSION
            CAMSigningSession = cf.createSigningSession();
            if (CAMSigningSession == null) {
                LogIPFLog.error("LogIPFConfigure::initCAMCrypto() - Cannot create CAM signing session, m_CAMSigningSession is null.");
            } else {
                LogIPFLog.debug("LogIPFConfigure::initCAMCrypto() - succeed.");
            }
        } catch (Exception e) {
            LogIPFLog.error("LogIPFConfigure::initCAMCrypto() - Cannot create CAM signing session.", e);
            CAMSigningSession = null;
        }
        return CAMSigningSession;
    }

    /**
     * Close the feedback loop by removing and stopping the feedback appender.
     */
    public static void closeFeedbackLoop() {
        LogIPFLog.debug("closeFeedbackLoop() - is called...");

        Configuration config = IPFLoggerCtx.getConfiguration();

        try {
            // The 30-second pause blocks the calling thread. An interrupt ends it early, the
            // exception is dropped, and the thread's interrupt flag is left cleared by
            // Thread.sleep.
            Thread.sleep(30000); // wait sometime before starting shutting down to make sure all events flush
        } catch (Exception e) {
        }

        // getLoggerConfig never returns null; without a "server" logger it returns the nearest
        // ancestor, ultimately the root, and the removal then applies to that configuration
        // instead.
        LoggerConfig serverLoggerConfig = config.getLoggerConfig("server");
        if (serverLoggerConfig != null) {
            serverLoggerConfig.removeAppender(FEEDBACK_APPENDER);
            LogIPFLog.debug("closeFeedbackLoop() - FeedBackAppender is removed from 'server' configLogger.");
        }

        // Stopping does not unregister the appender from the configuration; it stays in the
        // appender map under FEEDBACK_APPENDER after it has been detached from the logger.
        Appender feedbackAppender = config.getAppender(FEEDBACK_APPENDER);
        if (null != feedbackAppender) {
            feedbackAppender.stop();
            LogIPFLog.debug("closeFeedbackLoop() - FeedBackAppender is stopped.");
        }

        LogIPFLog.debug("closeFeedbackLoop() - succeed.");
    }

    /**
     * Re-attaches a freshly created feedback UDP appender to the "server" logger at FATAL, the
     * counterpart of closeFeedbackLoop. It does nothing unless generateServerConfig, or another
     * configuration, has created a logger named exactly "server".
     */
    public static void openFeedbackLoop() {
        Configuration config = IPFLoggerCtx.getConfiguration();

        // add back feedback UDP appender
        LoggerConfig serverLoggerConfig = config.getLoggerConfig("server");
        // The name check is needed because getLoggerConfig falls back to an ancestor, such as the
        // root, when no "server" logger exists.
        if (serverLoggerConfig != null
                && StringUtils.equals(serverLoggerConfig.getName(), "server")) {
            LogLocalUDPAppender feedbackappender = LogLocalUDPAppender.createAppender(FEEDBACK_APPENDER, null);
            feedbackappender.setPort(m_logFeedbackPort);
            feedbackappender.setUseInProcessServer(false);
            feedbackappender.start();
            config.addAppender(feedbackappender);

            // Added at FATAL with the UpgradeDetails RegexFilter, as generateServerConfig does.
            serverLoggerConfig.addAppender(feedbackappender, Level.FATAL, createCnfgFeedbackAppenderFilter());
            IPFLoggerCtx.updateLoggers();
            LogIPFLog.debug("openFeedbackLoop() - FeedBackAppender is added.");
        }

        LogIPFLog.debug("openFeedbackLoop() - succeed.");
    }

    /**
     * Initialize server side from ICCLConfiguration
     * 
     * @param cclConfig
     *            - Configuration from CFGAPI.
     */
    public static synchronized void serverInit(ICCLConfiguration cclConfig) throws CCLConfigurationException {
        // Synchronized so that concurrent server initializations do not interleave their changes
        // to the "server" logger. A null configuration returns without changes. A
        // CCLConfigurationException from the bootstrap read is rethrown, so generateServerConfig
        // runs only after the parameters and appender instances were read.
        LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - begin");

        if (cclConfig == null) {
            LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - called with a NULL ICCLConfiguration, return");
            return;
        }

        // Filled by parseIPFStartupParams, through initializeIPFBootstrapParams, with the instance
        // elements of the crn instances element named appender.
        List<Element> instanceElementList = new LinkedList<Element>();

        try {
            initializeIPFBootstrapParams(cclConfig, instanceElementList);
        } catch (CCLConfigurationException e) {
            LogIPFLog.error(
                    "LogIPFConfiguration::serverInit(cclConfig) - exception while calling initializeIPFBootstrapParams(): ",
                    e);
            throw e;
        }

        generateServerConfig(instanceElementList);
        LogIPFLog.debug("LogIPFConfiguration::serverInit(cclConfig) - end.");
    }

    /**
     * Configure IPF with default settings.
     */
    public static void configWithDefaultClientSettings() {
        // Fallback audit output used before a client configuration exists. It writes "Audit"
        // events at FATAL to a rolling file of 10 MB with up to 10 files under a relative logs
        // path, and switches the root logger off. configClientSettings later stops this appender
        // by name and replaces the "Audit" logger.
        LogIPFLog.debug("LogIPFConfigure::configWithDefaultClientSettings() - begin.");
        Configuration config = IPFLoggerCtx.getConfiguration();
        // Remove old appenders and loggers.
        config.removeLogger("Audit");

        // configClientSettings looks up, stops and detaches the appender by this exact name, so
        // both places must keep it the same.
        String appenderName = "cogauditdefaultfile";
        Appender rfileappender = createRollingFileAppender(appenderName, "10 MB", "10",
                "../logs/cogaudit_log4j2_default.log");
        rfileappender.start();
        config.addAppender(rfileappender);

        // The reference only records the appender name in the logger definition. addAppender below
        // attaches the running appender object, so events reach it without restarting the
        // configuration.
        AppenderRef ref = AppenderRef.createAppenderRef(appenderName, null, null);
        AppenderRef[] refs = { ref };

        LoggerConfig loggerConfigNew = LoggerConfig.createLogger(true, Level.FATAL, "Audit", null,
                refs, null, config, null);
        loggerConfigNew.addAppender(rfileappender, null, null);
        // And let's add an additivitivity property so this logger does NOT inherit things from root.
        loggerConfigNew.setAdditive(false);
        config.addLogger("Audit", loggerConfigNew);
        // With "Audit" non-additive and the root OFF, events from loggers outside "Audit" and its
        // descendants are dropped.
        config.getRootLogger().setLevel(Level.OFF);

        // Pushes the changed configuration to Logger objects already handed out, so they pick up
        // the new "Audit" logger and root level.
        IPFLoggerCtx.updateLoggers();

        LogIPFLog.debug("LogIPFConfigure::configWithDefaultClientSettings() - end.");
    }

    /**
     * Main logic for configure client side IPF runtime with ICCLConfiguration from CFGAPI.
     * 
     * @param cclConfig
     *            - Configuration from CFGAPI.
     */
    public static void clientInitialize(ICCLConfiguration cclConfig) throws CCLConfigurationException {
        // On the first call, initialWithRuntimeConfig reads bootstrap parameters and levels, then
        // configClientSettings builds the "Audit" appender. On later calls,
        // initialWithRuntimeConfig only refreshes levels and returns false. The flag is cleared
        // before configClientSettings, which logs rather than throws, so later calls take the
        // levels-only path even when the appender could not be built.
        LogIPFLog.debug("LogIPFConfigure::clientInitialize(cclConfig) - begin.");
        /*
         * All initialize parameters will be retrieved from CFGAPI.
         */
        if (cclConfig == null) {
            throw new CCLConfigurationException("cclConfig is null, failed to init IPF.");
        }

        try {
            boolean initStat = initialWithRuntimeConfig(cclConfig);
            if (false == initStat) {
                LogIPFLog.debug("LogIPFConfigure::clientInitialize(cclConfig)"
                        + " - calling initialWithRuntimeConfig(cclConfig) and return false. ");
                return;
            }

            if (m_firstRuntimeInit) {
                m_firstRuntimeInit = false;
            }
            configClientSettings();
        } catch (CCLConfigurationException e) {
            LogIPFLog.error("LogIPFConfiguration::clientInitialize(cclConfig) - exception: ", e);
            throw e;
        }

        // Runs after the "Audit" logger has been replaced, so the per-service levels are applied
        // to the new configuration before observers are told.
        updateServiceLoggers();
        LogIPFControlInternal.notifyConfigObservers();

        LogIPFLog.debug("LogIPFConfigure::clientInitialize(cclConfig) - end.");
    }

    /**
     * Read the audit levels of the services and check if IPF needs to be configured for the client.
     * 
     * @param cclConfig
     *            - Configuration from CFGAPI.
     * @return Boolean true or false - means side effect of IPF runtime re-configuration.
     */
    private static boolean initialWithRuntimeConfig(ICCLConfiguration cclConfig) throws CCLConfigurationException {
        // Returns true only on the first call, which also reads bootstrap parameters with a null
        // instance list, so no appender instances are collected. For each known service it reads
        // "<service>AuditLevel", e.g. "ds" reads "dsAuditLevel", and a value of Request later
        // becomes INFO. A null or empty value keeps the previous level.
        LogIPFLog.debug("LogIPFConfigure::initialWithRuntimeConfig(cclConfig) - begin.");
        if (m_firstRuntimeInit) {
            try {
                initializeIPFBootstrapParams(cclConfig, null);
            } catch (CCLConfigurationException e) {
                LogIPFLog.warn("LogIPFConfigure::initialWithRuntimeConfig(cclConfig) - "
                        + "Failed to get AUDIT LEVEL(S) from ICCLConfiguration; error ", e);
                throw e;
            }
        }

        // Initialize Audit level(s)
        Collection<String> services = m_serviceLevelMap.keySet();
        // Writing back to keys of the map being iterated is allowed: ConcurrentHashMap iterators
        // are weakly consistent and do not throw ConcurrentModificationException.
        Iterator<String> servIter = services.iterator();
        String auditLevel = EMPTY_STRING;

        while (servIter.hasNext()) {
            try {
                String servName = servIter.next();
                auditLevel = cclConfig.getValue(servName + "AuditLevel", true);
                LogIPFLog.debug("LogIPFConfiguration::initialWithRuntimeConfig(cclConfig) - For service [" + servName
                        + "] level is [" + auditLevel + "]");
                if (null != auditLevel && auditLevel.length() != 0) {
                    m_serviceLevelMap.put(servName, auditLevel);
                }
            } catch (CCLConfigurationException e) {
                LogIPFLog.error("LogIPFConfiguration::initialWithRuntimeConfig(cclConfig) - "
                        + "Failed to get AUDIT LEVEL(S) from ICCLConfiguration; error ", e);
                throw e;
            }
        }

        // On later calls the levels are applied here, and clientInitialize returns right after,
        // without rebuilding appenders.
        if (!m_firstRuntimeInit) {
            LogIPFLog.debug("LogIPFConfiguration::initialWithRuntimeConfig(cclConfig) - "
                    + "NOT firstRuntimeInit, update loggers and return false.");
            // After the first initialization only the logger levels need updating.
            updateServiceLoggers();
            LogIPFControlInternal.notifyConfigObservers();
            return false;
        }

        LogIPFLog.debug("initialWithRuntimeConfig::initialWithRuntimeConfig(cclConfig) - end.");

        return true;
    }

    /**
     * Configure client side IPF runtime.
     */
    private static void configClientSettings() {
        // Replaces the "Audit" logger so that it sends to the log server appender named
        // clientRemote, at FATAL, non-additive. The new appender is created, started and
        // registered first; if creation returns null, the method returns early and the default
        // file setup stays. Any exception is logged, not thrown.
        LogIPFLog.debug("LogIPFConfiguration::configClientSettings() - begin.");
        try {
            Configuration config = IPFLoggerCtx.getConfiguration();
            Appender logserverappender = createLogServerAppender();

            if (logserverappender == null) {
                LogIPFLog.error("configClientSettings - Failed to create logserver remote appender.");
                return;
            } else {
                logserverappender.start();
                config.addAppender(logserverappender);
            }

            // Stop previous started AUDIT appenders if there is any.
            Appender defaultfileAppender = config.getAppender("cogauditdefaultfile");
            // The default file appender is stopped and detached by name. If
            // configWithDefaultClientSettings never ran, the lookup returns null and this step is
            // skipped.
            if (null != defaultfileAppender) {
                defaultfileAppender.stop();
            }

            // Without an "Audit" logger, getLoggerConfig returns an ancestor such as the root, and
            // removing an appender name that ancestor does not hold changes nothing.
            LoggerConfig loggerConfig = config.getLoggerConfig("Audit");
            loggerConfig.removeAppender("cogauditdefaultfile");
            config.removeLogger("Audit");

            AppenderRef ref = AppenderRef.createAppenderRef("clientRemote", null, null);
            AppenderRef[] refs = { ref };

            // The logger starts at FATAL; levels for individual services are set afterwards by
            // updateServiceLoggers on the loggers built from the service names.
            LoggerConfig loggerConfigNew = LoggerConfig.createLogger(true, Level.FATAL, "Audit",
                    null, refs, null, config, null);
            loggerConfigNew.addAppender(logserverappender, null, null);
            // And let's add an additivitivity property so this logger does NOT inherit things from root.
            loggerConfigNew.setAdditive(false);
            config.addLogger("Audit", loggerConfigNew);

            IPFLoggerCtx.updateLoggers();

        } catch (Exception e) {
            LogIPFLog.error("LogIPFConfiguration::configClientSettings() - exception while configure for client: ", e);
        }
        LogIPFLog.debug("LogIPFConfiguration::configClientSettings() - end.");
    }

    /**
     * Create remote logserver appender : socket or remote appender.
     * 
     * @return Appender appender.
     * @throws Exception
     */
    private static Appender createLogServerAppender() throws Exception {

        // The appender is returned unstarted; configClientSettings starts and registers it. UDP is
        // the default, and TCP is used only when enableTCPConnection was true.
        if (!m_useTCPProtocol) {
            /*
             * Remote UDP appender for normal usage on client side.
             */
            LogLocalUDPAppender udpappender = LogLocalUDPAppender.createAppender("clientRemote", null);
            udpappender.setPort(m_logServerPort);
            return udpappender;
        }

        /*
         * Create a client TCP socket appender if we have an TCP connection to server for IPF.
         */
        String ipaddrStr;
        try {
            // The TCP target is this machine's own address, so the log server port must be served
            // on the local host. A failure to resolve it is rethrown and ends in the catch of
            // configClientSettings.
            ipaddrStr = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            LogIPFLog.warn("LogIPFConfiguration::createLogServerAppender() - exception while get IP address: ", e);
            // Failed to get IP address of local host.
            throw e;
        }

        LogTCPSocketAppender tcpappender = LogTCPSocketAppender.createAppender("clientRemote", null, ipaddrStr,
                m_logServerPort);
        tcpappender.setSecure(m_useSSL);
        return tcpappender;
    }

    /**
     * Get full path for auditing log file.
     */
    public static String getLogFileFullPath(String relPath) {
        // Returns the resolved path, or the input unchanged when resolution throws. File appender
        // paths pass through here twice, once in createFileAppender and again in
        // createRollingFileAppender.
        String fullpath = relPath;
        try {
            fullpath = CCLConfigurationFactory.getInstance().resolveEffectivePath(relPath);
        } catch (Exception e) {
            LogIPFLog.error("LogIPFConfiguration::getLogFileFullPath() - failed to get "
                    + "full path for '" + relPath + "' with exception: ", e);
        }
        return fullpath;
    }

    /**
     * Common configuration for Log4j when IPF initialize for logserver.
     * 
     * @param instanceElementList
     *            - a list of "instance" elements for auditing appenders.
     */
    private static void generateServerConfig(List<Element> instanceElementList) {
        // Rebuilds the "server" logger from the configured instances. It is DEBUG level and
        // non-additive, and it holds every appender that was created plus the feedback appender at
        // FATAL. With two valid instances, refs has length 3 and the debug line reports 3. Any
        // exception is logged and leaves the configuration as far as it got.
        LogIPFLog.debug("LogIPFConfiguration::generateServerConfig() - begin.");

        if (null == instanceElementList) {
            LogIPFLog.warn("LogIPFConfiguration::generateServerConfig() - Logserver initialization: No appenders added");
            return;
        }

        try {
            Configuration config = IPFLoggerCtx.getConfiguration();

            // The old logger definition is removed before the new one is added under the same
            // name.
            config.removeLogger("server");

            // Only appenders that were created and started appear in the list; instances that
            // produced null are already left out.
            List<Appender> appenders = addAppenders(instanceElementList, config);
            Appender cnfgFeedbackAppender = addCNFGFeedbackAppender(config);

            // One extra slot for the feedback appender, which addAppenders does not return.
            AppenderRef[] refs = new AppenderRef[appenders.size() + 1];
            int i = 0;
            for (Appender appender : appenders) {
                refs[i++] = AppenderRef.createAppenderRef(appender.getName(), null, null);
            }
            // The FATAL level on this reference limits the feedback port to FATAL events; the
            // regex filter attached below also drops messages containing UpgradeDetails.
            refs[i++] = AppenderRef.createAppenderRef(cnfgFeedbackAppender.getName(), Level.FATAL, null);
            LogIPFLog.debug("LogIPFConfiguration::generateServerConfig() - created " + i + " appenders. refs size = "
                    + refs.length);

            LoggerConfig serverloggerConfig = LoggerConfig.createLogger(true, Level.DEBUG, "server", null, refs, null,
                    config, null);

            for (Appender appender : appenders) {
                serverloggerConfig.addAppender(appender, null, null);
            }
            // A null filter from createCnfgFeedbackAppenderFilter attaches the appender with no
            // filtering.
            serverloggerConfig.addAppender(cnfgFeedbackAppender, Level.FATAL, createCnfgFeedbackAppenderFilter());

            // And let's add an additivitivity property so this logger does NOT inherit things from root.
            serverloggerConfig.setAdditive(false);
            config.addLogger("server", serverloggerConfig);

            IPFLoggerCtx.updateLoggers();

        } catch (Exception e) {
            LogIPFLog.error("LogIPFConfiguration::generateServerConfig() - " + "exception while configure for server: ",
                    e);
        }
        LogIPFLog.debug("LogIPFConfiguration::generateServerConfig() - end.");
    }

    /**
     * Configure appenders for log server side.
     * 
     * @param instanceElementList
     *            - a list of "instance" elements for auditing appenders.
     */
    private static List<Appender> addAppenders(List<Element> instanceElementList, Configuration config) {
        // Creates, starts and registers one appender per instance element and returns them in
        // document order. Null elements, instances missing a class or name value, unknown classes
        // and factories returning null produce no entry.
        List<Appender> addedAppenders = new ArrayList<Appender>();

        for (Element instanceElement : instanceElementList) {
            if (null == instanceElement) {
                continue;
            }

            String classAttr = instanceElement.attribute(CLASS_ATTR).getValue();
            String nameAttr = instanceElement.attribute(NAME_ATTR).getValue();

            if ((null == classAttr) || (null == nameAttr)) {
                continue;
            }

            // TODO : add support for multiple DB instances
            if (classAttr.equalsIgnoreCase(CRN_DBMS_APPENDER_CLASS)) {
                // Database settings sit one level deeper than other appenders: only the first crn
                // instance inside the first crn instances child is used, and it is passed whole to
                // parseDBParameters.
                Element databaseInstancesElement = instanceElement.element(qnInstances);
                Element databaseInstanceElement = databaseInstancesElement.element(qnInstance);
                Appender jdbcappender = createJDBCAppender(nameAttr, databaseInstanceElement);
                // only enable audit db logging when db init successfully
                if (jdbcappender != null) {
                    // Each appender is started and registered in the configuration before it is
                    // listed, so generateServerConfig only attaches running appenders.
                    jdbcappender.start();
                    config.addAppender(jdbcappender);
                    addedAppenders.add(jdbcappender);
                }
                continue;
            }

            // handle all other appenders here
            List<Element> instanceParameterElementList = instanceElement.elements(qnParameter);
            // create rolling file appender.
            if (classAttr.equalsIgnoreCase(CRN_FILE_APPENDER_CLASS)) {
                Appender fileappender = createFileAppender(nameAttr, instanceParameterElementList);
                if (fileappender != null) {
                    fileappender.start();
                    config.addAppender(fileappender);
                    addedAppenders.add(fileappender);
                }
                continue;
            }

            // create NT event log appender.
            if (classAttr.equalsIgnoreCase(CRN_NTEVENT_APPENDER_CLASS)) {
                Appender nteventappender = createNTEventLogAppender(nameAttr, instanceParameterElementList);
                if (nteventappender != null) {
                    nteventappender.start();
                    config.addAppender(nteventappender);
                    addedAppenders.add(nteventappender);
                }
                continue;
            }

            // create SysLog appender.
            if (classAttr.equalsIgnoreCase(CRN_SYSLOG_APPENDER_CLASS)) {
                Appender syslogappender = createSyslogAppender(nameAttr, instanceParameterElementList);

                if (syslogappender != null) {
                    syslogappender.start();
                    config.addAppender(syslogappender);
                    addedAppenders.add(syslogappender);
                }
                continue;
            }

            // create TCP remote appender.
            if (classAttr.equalsIgnoreCase(CRN_REMOTE_APPENDER_CLASS)) {
                Appender remoteappender = createTcpConsolidatorAppender(nameAttr, instanceParameterElementList);
                if (remoteappender != null) {
                    remoteappender.start();
                    config.addAppender(remoteappender);
                    addedAppenders.add(remoteappender);
                }
            }
        } // end for loop (Element instanceElement : instanceElementList)

        return addedAppenders;
    }

    /**
     * Create rollingfile audit appender.
     * 
     * @param appenderName
     *            - the rolling file appender name for cfgapi configuration.
     * @param parameterElementList
     *            - a list of parameter elements for one appender.
     */
    private static Appender createFileAppender(String appenderName, List<Element> parameterElementList) {
        // Collects the settings of one file instance and delegates to createRollingFileAppender.
        // Missing parameters leave empty strings for size, rollover count and path. The parameter
        // named appenderName carries the log file path, not the appender name.
        LogIPFLog.debug("createFileAppender - begin");
        String sizeStr = "";
        String maxStr = "";
        String logfile = "";

        int length = parameterElementList.size();
        for (int loop = 0; loop < length; loop++) {
            Element parameterElement = parameterElementList.get(loop);
            String nameAttr = parameterElement.attributeValue(NAME_ATTR);
            if (null != nameAttr) {
                String parameterValue = parameterElement.elementText(qnValue);
                if ("appenderName".equalsIgnoreCase(nameAttr)) {
                    // The parent directory is created before the appender opens the file;
                    // verifyPath needs the path to have a parent directory.
                    logfile = getLogFileFullPath(parameterValue);
                    verifyPath(logfile);
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender()" + " - Resolved file path : " + logfile);
                } else if ("appenderMaxSize".equalsIgnoreCase(nameAttr)) {
                    // The size is in megabytes: "25" becomes "25 MB", and a non-numeric value
                    // becomes "10 MB".
                    int fileSize = 10; // default size is 10 mb
                    try {
                        fileSize = Integer.parseInt(parameterValue);
                    } catch (NumberFormatException e) {
                        // SWALLOW USE DEFAULT OF 10 MB.
                    }
                    sizeStr = fileSize + " MB"; //$NON-NLS-1$
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender()" + " - max file size : '" + sizeStr
                            + "'");
                } else if ("appenderRollOver".equalsIgnoreCase(nameAttr)) {
                    maxStr = parameterValue;
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender() - max number of log files : '" + maxStr
                            + "'");
                } else if (UTF8ENCODING_VALUE.equals(nameAttr)) {
                    // Any value other than true, ignoring case, turns UTF-8 off. Since the flag is
                    // static, the last instance to set it decides the charset for every later
                    // rolling file appender too.
                    m_useUTF8Encoding = parameterValue.equalsIgnoreCase("true");
                    LogIPFLog.debug("LogIPFConfiguration::createFileAppender()" + " - UTF8 encoding set to: "
                            + m_useUTF8Encoding);
                }
            } // if null != nameAttr
        } // for loop

        Appender rfileappender = createRollingFileAppender(appenderName, sizeStr, maxStr, logfile);

        LogIPFLog.debug("createFileAppender - end");
        return rfileappender;
    }

    /**
     * Create rollingfile appender. need call start and addAppender after appender been created.
     * 
     * @param appenderName
     *            - the rolling file appender name.
     * @param sizeStr
     *            - the file size.
     * @param maxStr
     *            - the max number of log files.
     * @param logfile
     *            - logfile name.
     */

    private static Appender createRollingFileAppender(String appenderName, String sizeStr, String maxStr,
            String logfile) {
        // Builds an unstarted rolling file appender whose layout writes the bare message and any
        // throwable. The file rolls when it reaches the size limit or at the daily schedule,
        // whichever comes first, and keeps at most maxStr rolled files.
        LogIPFLog.debug("createRollingFileAppender - begin");
        String logfullpath = getLogFileFullPath(logfile);

        PatternLayout layout;
        // Without the flag, the layout builder's own default charset applies.
        if (m_useUTF8Encoding) {
            layout = PatternLayout.newBuilder().withPattern("%msg%n%throwable")
                    .withCharset(Charset.forName("UTF-8")).build();
        } else {
            layout = PatternLayout.newBuilder().withPattern("%msg%n%throwable")
                    .build();
        }

        SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(sizeStr);

        // The current configuration is passed for scheduling. The Quartz-style expression, with
        // seconds first, fires every day at midnight.
        CronTriggeringPolicy cronPolicy = CronTriggeringPolicy.createPolicy(IPFLoggerCtx.getConfiguration(),
                null, "0 0 0 * * ?");

        CompositeTriggeringPolicy policies = CompositeTriggeringPolicy.createPolicy(new TriggeringPolicy[] { policy,
                cronPolicy });

        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(maxStr).build();

        // In the file pattern, %d{yyyy-MM-dd} inserts the roll date and %i the index, and the .gz
        // suffix makes the rollover strategy gzip rolled files: a.log rolls to
        // a.log_<yyyy-MM-dd>-1.log.gz.
        Appender appender = RollingFileAppender.newBuilder().setName(appenderName).setLayout(layout)
                .withPolicy(policies).withStrategy(strategy).withFileName(logfullpath)
                .withFilePattern(logfullpath + "_%d{yyyy-MM-dd}-%i.log.gz").build();
        LogIPFLog.debug("createRollingFileAppender with file '" + logfullpath + "' - end");
        return appender;
    }

    /**
     * Parse IPF XML file db parameter and return DB info as a Map.
     * 
     * @param dbInstanceElement
     *            - an element "instance" which owns value "user", "server", "name", and "specifier"(optional).
     */
    public static Map<String, String> parseDBParameters(Element dbInstanceElement) {
        // Builds the database settings map: default entries first, then values from the crn
        // parameter children, then a driver and a connection string from IPFPropRead keyed by the
        // instance class attribute. On early returns "type" is absent; a missing driver also
        // leaves out "connection_string", while a missing or unusable template stores it as null.
        // It may also update m_dbUser, m_dbSpecifier, m_LoginEntryName and m_advancedProperties.
        Map<String, String> dbParameterMap = new HashMap<String, String>();

        // This class attribute becomes part of the property keys below and selects the connection
        // string branch.
        String databaseType = dbInstanceElement.attributeValue(CLASS_ATTR);

        List<Element> dbInstanceParameterElementList = dbInstanceElement.elements(qnParameter);

        String serverHost = EMPTY_STRING;
        String databaseName = EMPTY_STRING;
        String databaseSpecifier = EMPTY_STRING;
        String loginEntryName = EMPTY_STRING;
        String dbsslencryptionenabled = EMPTY_STRING;

        // The defaults guarantee that createJDBCAppender gets empty strings rather than null for
        // these keys when a parameter is absent.
        dbParameterMap.put("username", EMPTY_STRING);
        dbParameterMap.put("password", EMPTY_STRING);
        dbParameterMap.put("server", serverHost);
        dbParameterMap.put("name", databaseName); // (servicename for oracle, name for others)
        dbParameterMap.put("specifier", databaseSpecifier); // "" if there is no value
        dbParameterMap.put("sslencryptionenabled", dbsslencryptionenabled); // "" if there is no value

        for (Element paramElem : dbInstanceParameterElementList) {
            String nameAttr = paramElem.attributeValue(NAME_ATTR);
            if (null == nameAttr) {
                // No parameter name/value found
                continue;
            }

            Element valueElement = paramElem.element(qnValue);

            // Parameter names are compared ignoring case. A later parameter with the same meaning
            // overwrites an earlier one; "name" and "servicename" both write the database name, so
            // whichever comes last wins.
            if (nameAttr.equalsIgnoreCase("user")) {
                // database username and password
                Element credentialElement = valueElement.element("credential");
                String dbUser = getElementText(credentialElement, "username");
                m_dbUser = dbUser;
                String dbPassword = getElementText(credentialElement, "password");

                dbParameterMap.put("username", dbUser);
                dbParameterMap.put("password", dbPassword);
            } else if (nameAttr.equalsIgnoreCase("server")) {
                // database server host
                serverHost = getValueText(valueElement);
                dbParameterMap.put("server", serverHost);
            } else if (nameAttr.equalsIgnoreCase("name")) {
                // database name
                databaseName = getValueText(valueElement);
                dbParameterMap.put("name", databaseName);
            } else if (nameAttr.equalsIgnoreCase("specifier")) {
                // database specifier(optional)
                databaseSpecifier = getValueText(valueElement);
                dbParameterMap.put("specifier", databaseSpecifier);
            } else if (nameAttr.equalsIgnoreCase("servicename")) {
                // database service name, note: this service name is for Oracle db.
                databaseName = getValueText(valueElement);
                // Oracle connections take their service name here; it occupies the same "name"
                // slot that the connection string code appends.
                dbParameterMap.put("name", databaseName);
            } else if (nameAttr.equalsIgnoreCase("SSLencryptionEnabled")) {
                // database SSL encryption enabled(optional)
                dbsslencryptionenabled = getValueText(valueElement);
                dbParameterMap.put("sslencryptionenabled", dbsslencryptionenabled);
            } else if (nameAttr.equalsIgnoreCase(ELEM_CONFIG_LOGIN_ENTRY_NAME)) {
                // login entry name(optional)
                loginEntryName = getValueText(valueElement);
                dbParameterMap.put(ELEM_CONFIG_LOGIN_ENTRY_NAME, loginEntryName);
            } else if (nameAttr.equalsIgnoreCase(ELEM_ADVANCED_PROPERTIES)) {
                parseValueElement(valueElement);
            } else {
                continue;
            }
        }

        // These statics reflect the last instance parsed; the getters at the end of the class
        // return them.
        m_dbSpecifier = dbParameterMap.get("specifier");
        m_LoginEntryName = dbParameterMap.get(ELEM_CONFIG_LOGIN_ENTRY_NAME);

        // Property keys are case-sensitive, so the class attribute must match the key's spelling
        // even though the type branches below ignore case: class "db2" looks up "IPFDbDriverdb2",
        // while "DB2" looks up "IPFDbDriverDB2".
        String driverString = IPFPropRead.getProperty("IPFDbDriver" + databaseType);
        if (null == driverString || driverString.trim().length() == 0) {
            LogIPFLog.warn("LogIPFConfiguration::parseDBParameters() - IPFInternal.properties file is missing the "
                    + databaseType + " driver");
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters() - Available properties are:");
            Enumeration<?> e = IPFPropRead.propertyNames();
            while (e.hasMoreElements()) {
                LogIPFLog.debug(e.nextElement().toString());
            }
            return dbParameterMap;
        }

        dbParameterMap.put("driver", driverString);

        String dbConnectionString = "";
        boolean isDB2Type2 = false;

        // DB2 without a server connects in Type 2 mode and uses the template under "IPFDatabase" +
        // type + "Type2"; with a server, it uses the plain key as the other types do.
        if (databaseType.equalsIgnoreCase("db2")) {
            if (serverHost.length() == 0) {
                dbConnectionString = IPFPropRead.getProperty("IPFDatabase" + databaseType + "Type2");
                isDB2Type2 = true;
            } else {
                dbConnectionString = IPFPropRead.getProperty("IPFDatabase" + databaseType);
            }
        } else {
            dbConnectionString = IPFPropRead.getProperty("IPFDatabase" + databaseType);
        }

        // A missing template ends parsing with a null connection string, which createJDBCAppender
        // rejects; the driver entry stays in the map.
        if (null == dbConnectionString) {
            LogIPFLog.warn("LogIPFConfiguration::parseDBParameters()" + " - IPFInternal.properties file is missing the "
                    + databaseType + " connection string");
            dbParameterMap.put("connection_string", null);
            return dbParameterMap;
        }

        // construct the database connection string
        String dbConnectionStringUpd;
        // Braces act only as delimiters and are not returned, so a template alternates literal
        // tokens with placeholder names. For example, P{server}M{name} yields the four tokens P,
        // server, M, name. Empty pieces are not counted, so two adjacent placeholders count as
        // neighbouring tokens.
        StringTokenizer st = new StringTokenizer(dbConnectionString, "{}", false);
        int noOfTokens = st.countTokens();
        // The first token is the literal prefix and the second, a placeholder, is discarded. A
        // template with fewer than two tokens makes nextToken throw NoSuchElementException, which
        // this method does not catch.
        dbConnectionStringUpd = st.nextToken();
        st.nextToken(); // skip {server}

        int dbType = 0;

        // Exactly four tokens are required. The result is prefix + host + third token + database
        // name, so the fourth token's text never appears. An empty host stores a null connection
        // string.
        if (databaseType.equalsIgnoreCase("microsoft") && noOfTokens == 4)// MSSQL DB
        {
            dbType = LogDbStoreFactory.LogMSSQLDB;
            if (serverHost.length() == 0) {
                LogIPFLog.warn("LogIPFConfiguration::parseDBParameters()"
                        + " - failed to read the MSSQLDB database server and port from CFGAPI");
                dbParameterMap.put("connection_string", null);
                return dbParameterMap;
            }
            dbConnectionStringUpd += serverHost;
            // Make sure that server and port are separated by ":"
            dbConnectionStringUpd += st.nextToken();// append the port after server
            dbConnectionStringUpd += databaseName;
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - MSSQL db connection string : "
                    + dbConnectionStringUpd);
        } else if (databaseType.equalsIgnoreCase("microsoftwinauth") && noOfTokens == 5)// MSSQL WINAUTH DB
        {
            // Five tokens: the first, third and fifth are kept literally. The second gives way to
            // the host, and the skip below consumes the fourth, whose place the database name
            // takes.
            dbType = LogDbStoreFactory.LogMSSQLWinAuthDB;
            if (serverHost.length() == 0) {
                LogIPFLog.warn("LogIPFConfiguration::parseDBParameters()"
                        + " - failed to read the SSQLWinAuthDB database server and port from CFGAPI");
                dbParameterMap.put("connection_string", null);
                return dbParameterMap;
            }
            dbConnectionStringUpd += serverHost;
            // Make sure that server and port are separated by ":"
            dbConnectionStringUpd += st.nextToken();// append the port after server
            dbConnectionStringUpd += databaseName;
            st.nextToken(); // skip winauth
            dbConnectionStringUpd += st.nextToken(); // append the rest of the string
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - MSSQL WinAuth connection string : "
                    + dbConnectionStringUpd);
        } else if (databaseType.equalsIgnoreCase("oracle") && noOfTokens == 4)// Oracle DB
        {
            // The same four-token shape as the MSSQL branch, but without the empty-host check: an
            // empty server gives prefix + third token + database name.
            dbType = LogDbStoreFactory.LogOracleDB;
            dbConnectionStringUpd += serverHost; // add the server name / IP
            // Make sure that server and port are separated by ":"
            dbConnectionStringUpd += st.nextToken();// append the port after server
            dbConnectionStringUpd += databaseName;
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - Oracle db connection string : "
                    + dbConnectionStringUpd);
        } else if (databaseType.equalsIgnoreCase("db2")) {
            // DB2 can be connected with or without a server name. When server name is provided connection is done in
            // Type 4 mode
            // else DB2 is connected in Type 2 mode.
            dbType = LogDbStoreFactory.LogDb2DB;
            // Type 2 needs exactly three tokens; the database name takes the second token's place
            // and the third is appended. A type and count that do not match fall through to the
            // error branch below.
            if (isDB2Type2 && noOfTokens == 3)// DB2 Connection in Type2 mode
            {
                dbConnectionStringUpd += databaseName; // No server, add collection name
                dbConnectionStringUpd += st.nextToken(); // Append the rest of the string
                LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()"
                        + " - DB2 db connection string with no sever(Type 2): " + dbConnectionStringUpd);
            } else if (isDB2Type2 == false && noOfTokens == 5) // DB2 Connection in Type4 mode
            {
                // Type 4 uses the five-token shape of the WinAuth branch: host, third token,
                // database name, then the fifth token, with the fourth dropped.
                dbConnectionStringUpd += serverHost;
                // Make sure that server and port are separated by ":"
                dbConnectionStringUpd += st.nextToken();// append the port after server
                dbConnectionStringUpd += databaseName;
                st.nextToken(); // skip the {connOption} token.
                // the rest of the connection string has optional values.
                dbConnectionStringUpd += st.nextToken(); // after this only optional value
                LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()"
                        + " - DB2 db connection string with sever(Type 4): " + dbConnectionStringUpd);
            } else // Incorrect string
            {
                LogIPFLog.warn("LogIPFConfiguration::parseDBParameters()"
                        + " - DB2 database connection string is wrong:" + dbConnectionStringUpd);
                dbParameterMap.put("connection_string", null);
                return dbParameterMap;
            }
        } else if (databaseType.equalsIgnoreCase("informix") && noOfTokens == 5)// Informix
        {
            // Same five-token shape as DB2 Type 4, without any check on an empty server.
            dbType = LogDbStoreFactory.LogInformixDB;
            dbConnectionStringUpd += serverHost; // add the server name / IP
            // Make sure that server and port are separated by ":"
            dbConnectionStringUpd += st.nextToken();// append the port after server
            dbConnectionStringUpd += databaseName;
            st.nextToken(); // skip the {connOption} token.
            dbConnectionStringUpd += st.nextToken(); // after this only optional value
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - Informix db connection string : "
                    + dbConnectionStringUpd);
        } else if (databaseType.equalsIgnoreCase("oracleadvanced") && noOfTokens == 2) // Oracle Advanced DB
        {
            // Two tokens: the whole connection string is the prefix followed by the configured
            // specifier.
            dbType = LogDbStoreFactory.LogOracleAdvancedDB;
            dbConnectionStringUpd += databaseSpecifier;
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - Oracle Advanced db connection string : "
                    + dbConnectionStringUpd);
        } else if (databaseType.equalsIgnoreCase("OracleKerberos")) // Oracle Kerberos DB
        {
            // No token count is checked; the prefix is joined with the specifier, and any template
            // text after the second token is dropped.
            dbType = LogDbStoreFactory.LogOracleKerberosDB;
            dbConnectionStringUpd += databaseSpecifier;
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - OracleKerberos db connection string : "
                    + dbConnectionStringUpd + ", loggin entry : " + loginEntryName);
        } else {
            // Reached by an unknown type and by a known type whose template has the wrong token
            // count; both store a null connection string.
            LogIPFLog.warn("LogIPFConfiguration::parseDBParameters()"
                    + " - IPFInternal.properties file has corrupted entry for " + databaseType + " connection string");
            dbParameterMap.put("connection_string", null);
            return dbParameterMap;
        }

        // Only the text true, in any case, adds the SSL suffix; an absent parameter leaves the
        // default empty string.
        if (dbsslencryptionenabled != null && dbsslencryptionenabled.equalsIgnoreCase("true")) {
            dbConnectionStringUpd = enableDBSSLEncryption(dbConnectionStringUpd, dbType);
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - enable db ssl encryption: "
                    + dbConnectionStringUpd);
        } else {
            LogIPFLog.debug("LogIPFConfiguration::parseDBParameters()" + " - do not enable db ssl encryption:"
                    + dbConnectionStringUpd);
        }

        // The type is the LogDbStoreFactory constant written as decimal text; createJDBCAppender
        // passes that text on unchanged.
        dbParameterMap.put("type", String.valueOf(dbType));
        dbParameterMap.put("connection_string", dbConnectionStringUpd);

        return dbParameterMap;
    }

    private static String getValueText(Element valueElement) {
        // Maps a null text to the empty string, so the connection string code can test length()
        // without a null check.
        return Optional.ofNullable(valueElement.getText()).orElse(EMPTY_STRING);
    }

    /**
     * Reads nested crn parameter elements, each with a name attribute and a crn value child, into
     * a new Properties object. An empty or childless value returns before the field is touched, so
     * earlier advanced properties survive.
     */
    private static void parseValueElement(Element valueElement) {
        if (valueElement == null || !valueElement.hasContent()) {
            return;
        }

        List<Element> parameters = valueElement.elements(qnParameter);
        if (parameters == null || parameters.isEmpty()) {
            return;
        }

        m_advancedProperties = new Properties();

        for (Element param : parameters) {
            String nameAttr = param.attributeValue("name");
            Element valueElem = param.element(qnValue);

            m_advancedProperties.put(nameAttr, getValueText(valueElem));
        }
    }

    /**
     * Looks up the child by its plain name, without the crn namespace, and maps a missing text to
     * the empty string.
     */
    private static String getElementText(Element element, String key) {
        return Optional.ofNullable(element.elementText(key)).orElse(EMPTY_STRING);
    }

    /**
     * Create JDBC audit appender.
     * 
     * @param appenderName
     *            - the rolling file appender name for cfgapi configuration.
     * @param dbInstanceElement
     *            - the instance element for one jdbc appender.
     */
    private static Appender createJDBCAppender(String appenderName, Element dbInstanceElement) {
        // Turns the parsed settings into an unstarted LogJDBCAppender backed by a
        // LogDbStoreFactory. A blank driver or connection string returns null, which addAppenders
        // treats as no database appender. Only the password is masked in the debug line.
        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - begin.");

        Map<String, String> dbParameterMap = parseDBParameters(dbInstanceElement);

        String serverHost = dbParameterMap.get("server");
        String databaseName = dbParameterMap.get("name");

        String dbUser = dbParameterMap.get("username");
        String dbPassword = dbParameterMap.get("password");
        String dbType = dbParameterMap.get("type");
        String driverString = dbParameterMap.get("driver");
        if (StringUtils.isNotBlank(driverString)) {
            LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - Setting DB Driver to: " + driverString);
        } else {

            // For server "dbhost" and name "audit", m_dbURL becomes "dbhost audit"; with both
            // defaults empty it is a single space.
            m_dbURL = serverHost + " " + databaseName;
            LogIPFLog.error("LogIPFConfiguration::createJDBCAppender() - "
                    + "DB driver is invalid. Set m_dbURL to '" + m_dbURL + "', return null");
            return null;
        }

        String dbConnectionString = dbParameterMap.get("connection_string");
        if (StringUtils.isNotBlank(dbConnectionString)) {
            LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - Setting DB Connection to: "
                    + dbConnectionString);
        } else {

            m_dbURL = serverHost + " " + databaseName;
            LogIPFLog.error("LogIPFConfiguration::createJDBCAppender() - "
                    + "DB connection string is invalid. Set m_dbURL to '" + m_dbURL + "', return null");
            return null;
        }

        m_dbURL = dbConnectionString;

        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - " + "create db store factory with " + "('"
                + appenderName + "', " + "'" + m_dbURL + "', " + dbType + "', " + "'" + driverString + "', " + "'"
                + dbUser + "', " + "'******', " + "'" + dbParameterMap.get(ELEM_CONFIG_LOGIN_ENTRY_NAME)
                + "', " + "'" + m_advancedProperties + "') " + "\n");

        // m_advancedProperties is static, so properties parsed for an earlier instance are passed
        // again when this instance supplies none.
        LogDbStoreFactory dbstoreFactory = LogDbStoreFactory.createFactory(appenderName, m_dbURL, dbType, driverString,
                dbUser, dbPassword, dbParameterMap.get(ELEM_CONFIG_LOGIN_ENTRY_NAME), m_advancedProperties);

        LogJDBCAppender jdbcappender = LogJDBCAppender.createAppender(appenderName, null, dbstoreFactory);

        LogIPFLog.debug("LogIPFConfiguration::createJDBCAppender() - end.");

        return jdbcappender;
    }

    /**
     * Create NT event log audit appender.
     * 
     * @param appenderName
     *            - the name of nteventlog appender.
     * @param parameterElementList
     *            - a list of parameter elements for one appender.
     */
    private static Appender createNTEventLogAppender(String appenderName, List<Element> parameterElementList) {
        // Builds an unstarted event log appender with a message-only layout. The source name
        // starts at a fixed default and is replaced by any parameter named exactly logSource,
        // compared case-sensitively, with the last one winning. The server argument is always IPF.
        LogIPFLog.debug("LogIPFConfiguration::createNTEventLogAppender() - begin.");
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%msg%n%throwable")
                .build();

        // the name of source.
        String logServer = "IPF";
        String logsource = "IBM Norbevia";

        int length = parameterElementList.size();
        for (int loop = 0; loop < length; loop++) {
            Element parameterElement = parameterElementList.get(loop);
            String nameAttr = parameterElement.attributeValue(NAME_ATTR);
            if ((null != nameAttr) && ("logSource".equals(nameAttr))) {
                logsource = parameterElement.elementText(qnValue);
            }
        }
        LogWindowsEventLogAppender eventAppender = LogWindowsEventLogAppender.createAppender(appenderName, null, layout,
                logServer, logsource);
        LogIPFLog.debug("LogIPFConfiguration::createNTEventLogAppender() - end.");
        return eventAppender;
    }

    /**
     * Create SysLog audit appender.
     * 
     * @param appenderName
     *            - the name of syslog appender.
     * @param parameterElementList
     *            - a list of parameter elements for one appender.
     */
    private static Appender createSyslogAppender(String appenderName, List<Element> parameterElementList) {
        // Builds an unstarted syslog appender from the host and facility parameters; the host
        // stays empty when none is given.
        LogIPFLog.debug("LogIPFConfiguration::createSyslogAppender() - begin.");
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%msg%n%throwable")
                .build();

        // to initialize the parameters of Syslog appender.
        String sysLogHost = "";
        String facility = "";
        String facilityPrinting = "";

        int length = parameterElementList.size();

        for (int loop = 0; loop < length; loop++) {
            Element parameterElement = parameterElementList.get(loop);
            String nameAttr = parameterElement.attributeValue(NAME_ATTR);
            if (null == nameAttr) {
                continue;
            }

            String parameterValue = parameterElement.elementText(qnValue);

            // Names are compared ignoring case, and a later duplicate overwrites an earlier value.
            if (nameAttr.equalsIgnoreCase("host")) {
                // keep the host name by supported user setting.
                sysLogHost = parameterValue;
            } else if (nameAttr.equalsIgnoreCase("facility")) {
                facility = parameterValue;
            } else if (nameAttr.equalsIgnoreCase("facilityPrinting")) {
                facilityPrinting = parameterValue;
            }
        }

        // Facility.valueOf needs an exact constant name such as LOCAL0. An empty or unmatched
        // facility throws IllegalArgumentException, which escapes addAppenders and ends
        // generateServerConfig. Each instance is named by its nameAttr. Events go over UDP to
        // port 514 on the configured host; ignoreExceptions false lets write errors reach the
        // logging caller.
        Appender syslogappender = SyslogAppender.newSyslogAppenderBuilder().setAppName("IBM Norbevia").setId("1000")
                .setLayout(layout).setIgnoreExceptions(false).setNewLine(true).setFacility(Facility.valueOf(facility))
                .setName(appenderName).withConnectTimeoutMillis(MAX_CONNECTION_TIME).withPort(DEFAULT_RSYSLOG_PORT)
                .withHost(sysLogHost).withAdvertise(false).withProtocol(Protocol.UDP).build();

        LogIPFLog.debug("LogIPFConfiguration::createSyslogAppender() - end.");

        return syslogappender;
    }

    /**
     * Create consolidator TCP socket appender.
     * 
     * @param appenderName
     *            - the name of consolidator appender.
     * @param parameterElementList
     *            - a list of parameter elements for one appender.
     */
    private static Appender createTcpConsolidatorAppender(String appenderName, List<Element> parameterElementList) {
        // Builds an unstarted TCP appender to a consolidator. Host and port come from
        // consolidatorConnection, the reconnect delay from consolidatorReconnectionDelay, and SSL
        // from enableConsolidatorSSL. Without a connection parameter, host stays empty and port 0.
        LogIPFLog.debug("LogIPFConfiguration::createTcpConsolidatorAppender() - begin.");

        String remoteHost = EMPTY_STRING;
        int port = 0;
        int consolidatorReconnectionDelay = 0; // default 0
        boolean useSSL = false;

        int length = parameterElementList.size();

        for (int loop = 0; loop < length; loop++) {
            Element parameterElement = parameterElementList.get(loop);
            String nameAttr = parameterElement.attributeValue(NAME_ATTR);

            if (null == nameAttr) {
                continue;
            }

            String parameterValue = parameterElement.elementText(qnValue);

            if ("consolidatorConnection".equalsIgnoreCase(nameAttr)) {
                // Splitting at the last colon lets an IPv6 literal keep its own colons:
                // "[fe80::1]:9000" gives host "fe80::1" and port 9000. A value without any colon
                // gives -1 here, and substring then throws StringIndexOutOfBoundsException.
                int delPos = parameterValue.lastIndexOf(":");
                String hostStr = parameterValue.substring(0, delPos);
                if (hostStr.startsWith("[") && hostStr.endsWith("]")) {
                    hostStr = hostStr.substring(1, hostStr.length() - 1);
                }
                remoteHost = hostStr;
                String portstr = parameterValue.substring(delPos + 1);
                try {
                    port = Integer.parseInt(portstr);
                } catch (NumberFormatException e) {
                    // A non-numeric port drops the whole instance; the null return tells
                    // addAppenders to skip it.
                    return null;
                }
            } else if ("consolidatorReconnectionDelay".equalsIgnoreCase(nameAttr)) {
                // The value is in seconds: "45" becomes 45000 ms, a non-numeric value 30000 ms,
                // and a missing parameter leaves 0.
                int reconnDelay = 30;
                try {
                    reconnDelay = Integer.parseInt(parameterValue);
                } catch (NumberFormatException e) {
                    // just take the default value of 30.
                }
                // Get delay in milliseconds
                reconnDelay *= 1000;
                consolidatorReconnectionDelay = reconnDelay;
            } else if (nameAttr.equalsIgnoreCase("enableConsolidatorSSL")) {
                // Only the text true, in any case, turns SSL on.
                useSSL = "True".equalsIgnoreCase(parameterValue);
            }

        }

        // Now create the appender.
        LogTCPSocketAppender tcpappender = LogTCPSocketConsolidatorAppender.createAppender(appenderName, null, remoteHost, port);
        // Security and reconnect delay are set before the caller starts the appender.
        tcpappender.setSecure(useSSL);
        tcpappender.setReconnectionDelay(consolidatorReconnectionDelay);

        LogIPFLog.debug("LogIPFConfiguration::createTcpConsolidatorAppender(" + appenderName + "), "
                + "host = " + remoteHost + ", port = " + port + ", usessl = " + useSSL + ", reconnDelay = "
                + consolidatorReconnectionDelay);

        LogIPFLog.debug("LogIPFConfiguration::createTcpConsolidatorAppender() - end.");

        return tcpappender;
    }

    /**
     * Create feedback audit appender for client component configuration feedback changes.
     * 
     * @param config
     *            - the configuration the feedback appender is added to.
     */
    private static Appender addCNFGFeedbackAppender(Configuration config) {
        // Starts and registers the feedback UDP appender on m_logFeedbackPort, so the port must
        // already have been read. It is not part of the list from addAppenders;
        // generateServerConfig attaches it separately at FATAL.
        LogIPFLog.debug("LogIPFConfiguration::addCNFGFeedbackAppender() - begin with feedbackPort = "
                + m_logFeedbackPort);

        LogLocalUDPAppender udpappender = LogLocalUDPAppender.createAppender(FEEDBACK_APPENDER, null);
        udpappender.setPort(m_logFeedbackPort);
        udpappender.setUseInProcessServer(false);
        udpappender.start();
        config.addAppender(udpappender);

        LogIPFLog.debug("LogIPFConfiguration::addCNFGFeedbackAppender() - end.");

        return udpappender;
    }

    /**
     * Create the filter for the feedback appender.
     */
    private static Filter createCnfgFeedbackAppenderFilter() {
        // The pattern is applied with matches() to the formatted message (useRawMsg is false).
        // With .* on both sides, that acts as a substring test for UpgradeDetails, except across
        // line breaks, which . does not match. A null return means the appender is attached
        // without a filter.
        LogIPFLog.error("createCnfgFeedbackAppenderFilter - is called.");
        try {
            // only deny message containing UpgradeDetails.
            return RegexFilter.createFilter(".*UpgradeDetails.*", null, false, Filter.Result.DENY,
                    Filter.Result.ACCEPT);
        } catch (Exception e) {
            LogIPFLog.error("createCnfgFeedbackAppenderFilter - failed , return null.", e);
        }
        return null;
    }

    /**
     * Enables SSL encryption for the Audit database connection
     * 
     * @param dbURL
     *            - current fragment of DB connection URL
     * @param dbType
     *            - Audit database type
     * @return String containing modified DB connection URL
     */
    private static String enableDBSSLEncryption(String dbURL, int dbType) {
        // Appends the type's SSL suffix from IPFPropRead to the end of the URL built so far, after
        // any trailing template text. Oracle, OracleKerberos and any unlisted type come back
        // unchanged.
        StringBuffer url = new StringBuffer(dbURL);

        switch (dbType) {
        case LogDbStoreFactory.LogMSSQLDB:
        // Both MSSQL types share one suffix, DB2 and Informix another. The property must exist,
        // since appending a null String adds the literal text null.
        case LogDbStoreFactory.LogMSSQLWinAuthDB: {
            String ssl = IPFPropRead.getProperty("IPFDatabaseMicrosoftSSL");
            url.append(ssl);
            break;
        }
        case LogDbStoreFactory.LogDb2DB:
        case LogDbStoreFactory.LogInformixDB: {
            String ssl = IPFPropRead.getProperty("IPFDatabaseDB2SSL");
            url.append(ssl);
            break;
        }
        case LogDbStoreFactory.LogOracleAdvancedDB: {
            // Oracle Advanced only changes the JCA provider list. The URL is returned unchanged, as
            // it is for every other type.
            addOraclePKIProvider();
            break;
        }
        default: // Oracle
        }

        return url.toString();
    }

    /**
     * Adds Oracle PKI JCE provider
     */
    private static void addOraclePKIProvider() {
        // The provider class named by the OraclePKIProvider property is created by reflection and
        // added at the lowest preference. Every Throwable is ignored, including an absent
        // property, and Security.addProvider itself does nothing when a provider with that name is
        // already installed.
        try {
            String oraclePKIProviderClassPath = IPFPropRead.getProperty("OraclePKIProvider");
            Security.addProvider((Provider) Class.forName(oraclePKIProviderClassPath).newInstance());
        } catch (Throwable ignore) {
            // ignore the exception thrown
        }
    }

    /**
     * For testing
     * 
     * @param useEnc
     *            - use encyption.
     */
    public static void setUseEncryptonForTesting(boolean useEnc) {
        // Changes the flag passed to getValueElement for every later read of the IPF element.
        useEncryption = useEnc;
    }

    /**
     * Parse logging configurations from ipfstartup.xml. two outputs : logging Element + appender Elements.
     * 
     * @param cclConfig
     *            - cfgapi.
     * @param instanceElementList
     *            - a list of "instance" elements for auditing appenders.
     */
    @SuppressWarnings("unused")
	public static Element parseIPFStartupParams(ICCLConfiguration cclConfig, List<Element> instanceElementList)
            throws CCLConfigurationException
    {
        // Reads the IPF element from the configuration and returns it, so the caller can read its
        // crn parameter children. When a list is given, it also appends the instance children of
        // the appender instances element. Both a null configuration and a missing element raise
        // CCLConfigurationException(9).
        LogIPFLog.debug("LogIPFConfiguration::parseIPFStartupParams() - start.");
        Element configElement; // CCL_pub_1_10.xsd:environmentVariablesList --> instancesElement

        if (cclConfig == null) {
            LogIPFLog.error("LogIPFConfiguration::parseIPFStartupParams() - ICCLConfiguration is null.");
            throw new CCLConfigurationException(9);
        }

        try {
            // IPF is a singleton device. So the value element list(one "value" element) returned by
            // ICCLConfiguration should only contain information of that singleton device.
            configElement = cclConfig.getValueElement(IPF_TAG, useEncryption);
        } catch (CCLConfigurationException e) {
            LogIPFLog.error("LogIPFConfiguration::parseIPFStartupParams() - Failed to read "
                    + "IPF startup parameters from ICCLConfiguration; error ", e);
            throw e;
        }

        // A missing element is an error rather than an empty configuration, so no bootstrap
        // parameter falls back silently.
        if (null == configElement) {
            LogIPFLog.error("LogIPFConfiguration::parseIPFStartupParams() - "
                    + "ICCLConfiguration returned no IPF startup parameters");
            throw new CCLConfigurationException(9);
        }

        if (null != instanceElementList) {
            // get "Instances" Element, and parase & get all "Instance" Elements inside.
            List<Element> instancesElementList = configElement.elements(qnInstances);
            int length = instancesElementList.size();

            for (int loop = 0; loop < length; loop++) {
                Element instancesElement = instancesElementList.get(loop);
                String nameAttr = instancesElement.attributeValue(NAME_ATTR); // appender or ...
                // Only the first instances element named exactly appender is used; its instance
                // children are appended in document order.
                if ((null != nameAttr) && (nameAttr.equals(APPENDER_VALUE))) {
                    instanceElementList.addAll(instancesElement.elements(qnInstance));
                    break; // only Appender-related will be used here.
                }
            }
        }
        LogIPFLog.debug("LogIPFConfiguration::parseIPFStartupParams() - end.");
        return configElement;
    }

    /**
     * Creates the parent directory of a file path when missing. The path needs a directory part,
     * since getParentFile returns null for a bare file name. The result of mkdirs is not checked.
     */
    private static void verifyPath(String pathStr) {
        File plainPath = new File(pathStr);
        File parentPath = plainPath.getParentFile();

        // check whether directory path exists
        if (!parentPath.exists()) {
            // mkdirs also creates any missing ancestors, so a nested log path works in one call.
            parentPath.mkdirs();
        }
    }

    /**
     * Read the IPF bootstrap parameters: the feedback port, the logserver port, the TCP usage, the number of server
     * worker threads and the SSL usage.
     * 
     * @param cclConfig
     *            - the ICCLConfiguration reference.
     * @param instanceElementList
     *            - a list filled with the "instance" elements for auditing appenders, or null.
     */
    private static void initializeIPFBootstrapParams(ICCLConfiguration cclConfig, List<Element> instanceElementList)
            throws CCLConfigurationException {
        // Reads, in order, the feedback port, the IPF element with its appender instances, the
        // logServerPort, enableTCPConnection and workerThreads parameters, and the SSL flag. Only
        // a failed feedbackPort read is logged here before being rethrown; parseIPFStartupParams
        // logs its own errors.
        LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - begin.");

        // get feedback port
        String feedbackPortStr = null;
        try {
            feedbackPortStr = cclConfig.getValue("feedbackPort", false);
            if (null != feedbackPortStr && feedbackPortStr.length() != 0) {
                m_logFeedbackPort = Integer.parseInt(feedbackPortStr);
            }
        } catch (CCLConfigurationException e) {
            LogIPFLog.error("LogIPFConfiguration::initializeIPFBootstrapParams() - "
                    + "Failed to read feedbackPort from ICCLConfiguration; error ", e);
            throw e;
        }

        // Retrieve logging information from ipfstartup.xml.

        Element configElement = parseIPFStartupParams(cclConfig, instanceElementList);

        // Parameter names below are matched with equals, so they are case-sensitive, and an absent
        // parameter keeps the current static value.
        List<Element> parameterElementList = configElement.elements(qnParameter);

        // the "parameter" elements read here: 1) logServerPort 2) enableTCPConnection 3) workerThreads
        int length = parameterElementList.size();
        for (int loop = 0; loop < length; loop++) {
            Element parameterElement = parameterElementList.get(loop);
            String nameAttr = parameterElement.attributeValue(NAME_ATTR);

            if (null == nameAttr) {
                continue;
            }
            // Parameters with different tags need to call "String parameterValue
            // = parameterElement.elementText(qnValue);" respectively.
            if (nameAttr.equals(LOGSERVERPORT)) {
                String logServerPortString = parameterElement.elementText(qnValue);
                // A non-numeric value throws NumberFormatException. It is not a
                // CCLConfigurationException, so the catch blocks in serverInit and
                // initialWithRuntimeConfig do not handle it.
                m_logServerPort = Integer.parseInt(logServerPortString);
                LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - Log Server Port is: "
                        + logServerPortString);
            } else if (nameAttr.equals(ENABLE_TCP_VALUE)) {
                String useTCPS = parameterElement.elementText(qnValue);
                // Only the text true, in any case, selects TCP; any other value selects UDP.
                m_useTCPProtocol = useTCPS.equalsIgnoreCase("true");
                LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - "
                        + "Using TCP protocol: " + m_useTCPProtocol);
            } else if (nameAttr.equals(WORKER_THREADS_VALUE)) {
                String workerThreadsString = parameterElement.elementText(qnValue);
                m_serverWorkerThreads = Integer.parseInt(workerThreadsString);
                LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - "
                        + "Number of Server Worker Threads is: " + workerThreadsString);
            }
        }

        // Runs on every call, so the SSL flag always follows the current configuration.
        m_useSSL = cclConfig.isInternalSSL();

        LogIPFLog.debug("LogIPFConfiguration::initializeIPFBootstrapParams() - end.");
    }

    /**
     * Writes the whole document to standard output, not to a logger; a null document prints
     * nothing.
     */
    public static void showDoc(Document doc) {
        if (doc != null) {
            try {
                System.out.println(doc.asXML());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pretty-prints the element into a string, keeping the XML declaration. It returns an empty
     * string when writing fails; the 8192 is only the writer's starting capacity.
     */
    private static String dumpAsXML(Element theElement) {
        String sResultXML = "";
        // Allocate a character writer
        final int XML_DOC_SIZE = 8192;
        StringWriter sw = new StringWriter(XML_DOC_SIZE);

        // Set the format
        OutputFormat prettyformat = OutputFormat.createPrettyPrint();
        prettyformat.setSuppressDeclaration(false);

        // Allocate a writer and perform the service
        XMLWriter writer = new XMLWriter(sw, prettyformat);
        boolean bSuccess = true;
        try {
            writer.write(theElement);
            writer.close();
        } catch (IOException e) {
            bSuccess = false;
        }

        if (bSuccess) {
            sResultXML = sw.toString();
        }
        return sResultXML;
    }

    /**
     * Convert String str - windows style '\' sep to Unix style '/' sep.
     */
    private static String convertToUnixStyleSep(String winStyleStr) {
        // Splits on backslashes and rejoins with slashes. Empty pieces are dropped, so "a\\b"
        // gives "a/b" and a leading "\\host\share" gives "host/share". An empty string, or one
        // holding only backslashes, has no first token, and nextToken throws
        // NoSuchElementException.
        StringTokenizer st = new StringTokenizer(winStyleStr, "\\", false);
        int noOfTokens = st.countTokens();
        String unixStyleStr = st.nextToken();
        for (int ii = 0; ii < noOfTokens - 1; ii++) {
            unixStyleStr += "/";
            unixStyleStr += st.nextToken();
        }
        return unixStyleStr;
    }

    /**
     * Maps level names, ignoring case: minimal to FATAL, basic to WARN, request to INFO, trace and
     * full to DEBUG, and anything else to FATAL. A null name throws NullPointerException.
     */
    public static Level convertIPFBeLevelToLog4jLevel(String ipfLevel) {

        if (ipfLevel.equalsIgnoreCase("minimal")) {
            return Level.FATAL;
        } else if (ipfLevel.equalsIgnoreCase("basic")) {
            return Level.WARN;
        } else if (ipfLevel.equalsIgnoreCase("request")) {
            return Level.INFO;
        } else if (ipfLevel.equalsIgnoreCase("trace")) {
            return Level.DEBUG;
        } else if (ipfLevel.equalsIgnoreCase("full")) {
            return Level.DEBUG;
        } else {
            // all else
            return Level.FATAL;
        }
    }

    /**
     * After a successful reconfiguration, a logger named exactly "Audit" is made non-additive. The
     * name check guards against getLoggerConfig returning an ancestor when the file defines no
     * "Audit" logger.
     */
    public static void configAndInitIPFLoggers(String configFilename) {
        if (configWithConfigFile(configFilename)) {
            LoggerConfig auditConfig = IPFLoggerCtx.getConfiguration().getLoggerConfig("Audit");
            if (auditConfig != null && "Audit".equals(auditConfig.getName())) {
                auditConfig.setAdditive(false);
            }
        }
    }

    /**
     * IPF reconfigure with a config file.
     * 
     * @param filename
     *            - config filepath.
     * @return boolean true for succeed or false for failed.
     */
    public static boolean configWithConfigFile(String filename) {
        // Returns true only when the file exists and reconfiguration did not throw. A missing file
        // or an exception is logged and returns false, leaving the current configuration as it
        // was.
        try {
            File file = new File(filename);
            if (file.exists()) {
                URI fileuri = file.toURI();
                // Reconfiguring from the file replaces the current configuration; loggers and
                // appenders added programmatically by the other methods are not carried over.
                Configurator.reconfigure(fileuri);
                LogIPFLog.debug("configWithConfigFile(" + filename + ") - succeed.");
                return true;
            } else {
                LogIPFLog.error("Configuration file '" + filename + "' does not exist. Failed to configure IPF logging.");
            }
        } catch (Exception ex) {
            LogIPFLog.error("Failed to configure IPF logging with file '" + filename + "'. ", ex);
        }

        return false;
    }

    /**
     * Shutdown the IPF loggers.
     */
    public static void stopIPFLoggers() {
        // Shuts down the current log4j context, stopping its appenders.
        LogManager.shutdown();
    }

    public static String getDBURL() {
        return m_dbURL;
    }

    public static String getDBUser() {
        return m_dbUser;
    }

    public static String getDBSpecifier() {
        return m_dbSpecifier;
    }

    public static String getLoginEntryName() {
        return m_LoginEntryName;
    }

    public static Properties getAdvancedProperties() {
        return m_advancedProperties;
    }

    public static String getDBInitializationStatus() {
        return m_dbInitializationStatus;
    }

    public static String getDBErrorMessage() {
        return m_dbErrMessage;
    }

    public static boolean isDBAppenderDefined() {
        return m_serverDBAppenderDefined;
    }

    /**
     * Gives each standard audit logger of one service or component the requested level; logger
     * names are each prefix from AuditLoggerNameResolver followed by the service name. If the
     * logger exists, its level is changed; otherwise a new additive logger with no appenders is
     * created.
     */
    private static void updateLoggers(Configuration config, String serviceStr, Level someLevel) {
        LogIPFLog.debug("updateLoggers() - update for service '" + serviceStr + "' with level " + someLevel);

        for (String prefix : AuditLoggerNameResolver.getStdStr()) {
            String loggerName = prefix + serviceStr;
            // getLoggerConfig returns the nearest configured ancestor when no logger of this exact
            // name exists, so the level compared next may belong to a parent.
            LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
            // When the ancestor already has the wanted level, no logger is created, and the name
            // keeps inheriting from that ancestor if its level later changes.
            if (loggerConfig.getLevel().equals(someLevel)) {
                continue;
            }

            // The exact-name test separates a real logger for this name from an inherited
            // ancestor, whose level must not be changed.
            if (loggerConfig.getName().equals(loggerName)) {
                loggerConfig.setLevel(someLevel);
            } else {
                loggerConfig = LoggerConfig.createLogger(true, someLevel, loggerName, null, NOREFS, null, config, null);
                config.addLogger(loggerName, loggerConfig);
            }
        }
    }

    // No-op.
    private static void updateRequestLoggers(Configuration config, String serviceLogger) {

    }

    /**
     * Looks up the upper-cased name, so only upper-case keys of m_compServiceMap can be found.
     * Returns "" when there is no mapping, and may return several services, e.g. "JSM" gives
     * "as;ds;js;ms;ems" with the defaults. A null name throws NullPointerException.
     */
    public static String getServiceName(String componentName) {
        String servName = m_compServiceMap.get(componentName.toUpperCase());

        if (null == servName) {
            return "";
        }

        return servName;
    }

    /**
     * Applies every service level, then the levels of components shared between services, and
     * finally pushes the result to the live loggers in one updateLoggers call.
     */
    static void updateServiceLoggers() {
        Configuration config = IPFLoggerCtx.getConfiguration();
        for (Map.Entry<String, String> serviceLevel : m_serviceLevelMap.entrySet()) {
            Level level = convertIPFBeLevelToLog4jLevel(serviceLevel.getValue());
            updateLoggers(config, serviceLevel.getKey(), level);
            updateRequestLoggers(config, serviceLevel.getKey());
        }
        updateSharedComponentLoggers(config);
        IPFLoggerCtx.updateLoggers();
    }

    /**
     * Only components mapped to more than one service get their own loggers here, set to the most
     * verbose level among those services.
     */
    private static void updateSharedComponentLoggers(Configuration config) {
        for (Map.Entry<String, String> compService : m_compServiceMap.entrySet()) {
            // A single-service component is skipped: its level is already set through that
            // service's loggers.
            if (!compService.getValue().contains(";")) {
                continue;
            }
            updateLoggers(config, compService.getKey(), noisiestServiceLevel(compService.getValue().split(";")));
        }
    }

    /*
     * Return the noisiest service among services.
     */
    static Level noisiestServiceLevel(String[] services) {
        // Starts from OFF and keeps any level that is less specific, meaning more verbose. For
        // "ids;ius;iss" with levels Minimal, Request and Basic, that is FATAL, INFO and WARN, so
        // INFO wins. An empty array returns OFF, and a service missing from the level map reaches
        // the converter as null, which throws.
        Level result = Level.OFF;
        for (String service : services) {
            String strLevel = m_serviceLevelMap.get(service);
            Level level = convertIPFBeLevelToLog4jLevel(strLevel);
            if (level.isLessSpecificThan(result)) {
                result = level;
            }
        }
        return result;
    }

    /*
     * Merge component startup information.
     */
    private static void mergeDocs(Element startupJavaRoot, Element compRoot) {
        // Moves the service children of the first process element whose id is java, ignoring case,
        // into the startup java node, appending them after the existing services. Later processes
        // with the same id are not read.
        if (compRoot == null) {
            LogIPFLog.debug("LogIPFConfigure:mergeDocs -- the compRoot is null, return.");
            return;
        }
        // move the service nodes of the java process node into the startup java process node.
        List<Element> javaProc = compRoot.elements("process");
        if (javaProc != null) {
            for (int i = 0; i < javaProc.size(); i++) {
                Element javaNode = javaProc.get(i);
                if (javaNode != null && javaNode.attribute("id") != null) {
                    String procId = javaNode.attribute("id").getStringValue();
                    if (procId != null && procId.compareToIgnoreCase("java") == 0) {
                        List<Element> services = javaNode.elements("service");
                        if (services != null) {
                            for (int j = 0; j < services.size(); j++) {
                                Element servNode = services.get(j);
                                if (servNode != null) {
                                    // An element can have only one parent in dom4j, so it is
                                    // detached from the component document before being added to
                                    // the startup tree.
                                    servNode.detach();
                                    startupJavaRoot.add(servNode);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /*
     * Scan component definition file to get startup information.
     */
    private static void mergeStartup(String pathConfig, Element startupJavaRoot) throws Exception {
        // Merges the java services of each XML file in the directory into the startup java node. A
        // null node or missing directory skips merging. A file that fails to parse is logged and
        // skipped, leaving the files already merged in place.
        if (startupJavaRoot == null) {
            LogIPFLog.debug("LogIPFConfigure:mergeStartup - the base startup java process node is null. Skip the merge.");
            return;
        }
        File configDir = new File(pathConfig);
        if (!configDir.exists()) {
            LogIPFLog.debug("LogIPFConfigure:mergeStartup - The configuration path 'configuration/logging' doesn't exist. Skip the merging part.");
            return;
        }

        ArrayList<File> startupFiles = LogIPFUtils.getXmlFiles(configDir);

        for (int i = 0; i < startupFiles.size(); i++) {
            File startupFile = startupFiles.get(i);
            try {
                SAXReader reader = new SAXReader();
                // external entities are not resolved
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = reader.read(startupFile.getCanonicalPath());
                Element compRootElement = doc.getRootElement();
                mergeDocs(startupJavaRoot, compRootElement);
            } catch (Exception e) {
                // Using warn since we can function if one of the extended documents fails to load.
                LogIPFLog.warn("LogIPFConfigure:mergeStartup - The extension ipfstartup doc (" + startupFile.getCanonicalPath()
                        + " ) failed to load, continue to next file.", e);
            }
        }

    }

    /**
     * Loads the startup file, finds its java process node, merges extra service definitions into
     * it and fills the service maps from it. If the file cannot be read, the error is rethrown and
     * the maps stay empty, because setDefaultServiceLevels runs only when the file loads without a
     * java process node.
     */
    private static void doStartup(String filename, String pathConfig) throws Exception {
        try {
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(filename);
            Element rootElement = doc.getRootElement();
            if (rootElement == null) {
                LogIPFLog.error("LogIPFConfigure:doStartup - The file " + filename + " is not a valid xml file.");
                throw new CCLConfigurationException(9);
            }

            // Only the first process with id java, ignoring case, is used; without one, the node
            // stays null and parseIPFStartup installs the defaults.
            Element javaProcRoot = null;
            List<Element> javaProc = rootElement.elements("process");
            if (javaProc != null) {
                for (int i = 0; i < javaProc.size(); i++) {
                    Element javaNode = javaProc.get(i);
                    if (javaNode != null && javaNode.attribute("id") != null) {
                        String procId = javaNode.attribute("id").getStringValue();
                        if (procId != null && procId.compareToIgnoreCase("java") == 0) {
                            javaProcRoot = javaNode;
                            break;
                        }
                    }
                }
            }

            // Merging must come before parsing, so the services from the extra files are counted
            // in the maps as well.
            mergeStartup(pathConfig, javaProcRoot);
            parseIPFStartup(javaProcRoot);
        } catch (IOException e) {
            LogIPFLog.error("LogIPFConfiguration::doStartup() - " + "Could not open [" + filename + "].", e);
            throw e;
        } catch (Exception e) {
            LogIPFLog.error("LogIPFConfiguration::doStartup() - exception: ", e);
            throw e;
        }
    }

    /*
     * Parse service information.
     */
    private static void parseIPFStartup(Element javaProcRootElement) throws Exception {
        // Registers each service at level Minimal and maps each of its components to it. A
        // component listed under several services gets their names joined by semicolons, the form
        // that updateSharedComponentLoggers looks for.
        if (javaProcRootElement != null) {
            LogIPFLog.debug("LogIPFConfigure:parseIPFStartup - parse the java process node into m_compServiceMap. ");
            List<Element> services = javaProcRootElement.elements("service");
            int length = services.size();
            for (int loop = 0; loop < length; loop++) {
                Element serviceNode = services.get(loop);
                if (serviceNode != null) {
                    String serviceName = serviceNode.attribute("id").getStringValue();
                    // Every service found starts at Minimal; a service listed twice keeps Minimal
                    // rather than a level set earlier.
                    m_serviceLevelMap.put(serviceName, "Minimal");

                    List<Element> compList = serviceNode.elements("component");
                    int noOfComp = compList.size();
                    for (int loop1 = 0; loop1 < noOfComp; loop1++) {
                        Element compNode = compList.get(loop1);
                        if (compNode != null) {
                            String compName = compNode.attribute("id").getStringValue();
                            // A component seen before is extended in place: under "as" and then
                            // "ds" it ends up as "as;ds". Names are stored in the case written in
                            // the files.
                            if (true == m_compServiceMap.containsKey(compName)) {
                                String oldValue = m_compServiceMap.get(compName);
                                m_compServiceMap.remove(compName);
                                m_compServiceMap.put(compName, oldValue + ";" + serviceName);
                            } else {
                                m_compServiceMap.put(compName, serviceName);
                            }

                        }
                    }
                }
            }

        } else {
            LogIPFLog.debug("LogIPFConfigure:parseIPFStartup - the java proc node is null, put the default values into m_compServiceMap. ");
            setDefaultServiceLevels();
        }
    }

    /*
     * Setup default services and levels.
     */
    public final static void setDefaultServiceLevels() {
        // Installs the built-in component map and levels, overwriting existing entries with the
        // same keys. Each service in a semicolon list here also has a level entry, which
        // noisiestServiceLevel needs; "ls" has a component but no level, and "qs" a level but no
        // component.
        m_compServiceMap.put("ASV", "as");
        m_compServiceMap.put("JSM", "as;ds;js;ms;ems");
        m_compServiceMap.put("DLS", "ds");
        m_compServiceMap.put("JS", "js");
        m_compServiceMap.put("MS", "ms");
        m_compServiceMap.put("EMS", "ems");

        m_compServiceMap.put("XTS", "ps");
        m_compServiceMap.put("VIEWER", "ps");
        m_compServiceMap.put("VALIDATOR", "ps");
        m_compServiceMap.put("BUX", "ps");

        m_compServiceMap.put("LOGSV", "ls");
        m_compServiceMap.put("CM", "cms");
        m_compServiceMap.put("JCAM", "cms");
        m_compServiceMap.put("CAM", "cms");
        m_compServiceMap.put("JCAMCRYPTO", "cms");
        m_compServiceMap.put("AAA", "cms");
        m_compServiceMap.put("RSPECUPGRADE", "cms");

        m_compServiceMap.put("DISP", "dispatcher");
        // Both "DISP" and "dispatcher" point to the same service. Only the upper-case key can be
        // found through getServiceName, which upper-cases its argument.
        m_compServiceMap.put("dispatcher", "dispatcher");
        m_compServiceMap.put("CAF", "dispatcher");
        m_compServiceMap.put("MTE", "mms");
        m_compServiceMap.put("CMM", "mms");
        m_compServiceMap.put("MMPDFS", "mms");
        m_compServiceMap.put("DIS", "dis");
        m_compServiceMap.put("CCS", "rds");
        m_compServiceMap.put("IDS", "ids");
        m_compServiceMap.put("CSN", "ids;ius;iss");
        m_compServiceMap.put("IUS", "ius");
        m_compServiceMap.put("ISS", "iss");

        m_compServiceMap.put("MOB", "mbs");
        m_compServiceMap.put("DMS", "dms");
        m_compServiceMap.put("MIS", "mis");
        m_compServiceMap.put("MIGDEPLOY", "mis");
        m_compServiceMap.put("MIGRSVP", "mis");
        m_compServiceMap.put("MDSRV", "mds");
        m_compServiceMap.put("PDS", "pds");
        m_compServiceMap.put("PPS", "pps");
        m_compServiceMap.put("HTS", "hts");
        m_compServiceMap.put("ANS", "ans");

        // Minimal converts to FATAL, so each service starts with the least audit output.
        m_serviceLevelMap.put("as", "Minimal");
        m_serviceLevelMap.put("cms", "Minimal");
        m_serviceLevelMap.put("dispatcher", "Minimal");
        m_serviceLevelMap.put("ds", "Minimal");
        m_serviceLevelMap.put("ems", "Minimal");
        m_serviceLevelMap.put("js", "Minimal");
        m_serviceLevelMap.put("ms", "Minimal");
        m_serviceLevelMap.put("mms", "Minimal");
        m_serviceLevelMap.put("dis", "Minimal");
        m_serviceLevelMap.put("ps", "Minimal");
        m_serviceLevelMap.put("rds", "Minimal");
        m_serviceLevelMap.put("ids", "Minimal");
        m_serviceLevelMap.put("ius", "Minimal");
        m_serviceLevelMap.put("iss", "Minimal");
        m_serviceLevelMap.put("mbs", "Minimal");
        m_serviceLevelMap.put("dms", "Minimal");
        m_serviceLevelMap.put("mis", "Minimal");
        m_serviceLevelMap.put("mds", "Minimal");
        m_serviceLevelMap.put("pds", "Minimal");
        m_serviceLevelMap.put("pps", "Minimal");
        m_serviceLevelMap.put("hts", "Minimal");
        m_serviceLevelMap.put("ans", "Minimal");
        m_serviceLevelMap.put("qs", "Minimal");
    }

    /*
     * Set up level for service.
     */
    static void setServiceLevel(String service, String level) {
        // The level must be one of these lower-case words exactly, because List.contains is
        // case-sensitive. "basic" is accepted but "Basic" is rejected, even though the stored
        // defaults use "Minimal" and the converter ignores case.
        List<String> allowed = Arrays.asList("minimal", "basic", "request", "trace", "full");
        if (!allowed.contains(level)) {
            throw new IllegalArgumentException("invalid level string");
        }

        // Only services already in the map can be set, so a typing error in the service name is
        // rejected rather than adding a new service.
        if (!m_serviceLevelMap.containsKey(service)) {
            throw new IllegalArgumentException("unknown service");
        }

        m_serviceLevelMap.put(service, level);
    }

}
