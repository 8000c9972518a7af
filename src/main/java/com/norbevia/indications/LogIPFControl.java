/*
 * Static entry points for starting, configuring and stopping logging; each call is handed to
 * LogIPFControlInternal, and the feedback-loop calls go to LogIPFConfigure. initialize, configure,
 * stop and setInProcessServer are synchronized on the class, so these calls never overlap one
 * another. start and terminate only log a debug line and then call initialize or stop. The ERR_
 * codes are the values that getErrMsg takes for error text.
 */
package com.norbevia.indications;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.internal.config.LogIPFControlInternal;

import java.util.Observer;

public class LogIPFControl
{
  public static final short ERR_LOG_INIT = 0;

  public static final short ERR_LOGSERVER_CRYPTO = 1;

  public static final short ERR_LOGSERVER_SOCKET = 2;

  public static final short ERR_LOGSERVER_INIT = 3;

  public static final short ERR_LOGSERVER_CONFIGURE = 4;

  public static final short ERR_LOGSERVER_GENERIC = 5;

  public static final short ERR_LOGSERVER_DB_CREATION = 6;

  /**
   * Volatile so that getInProcessServer, which is not synchronized, sees the object most recently
   * stored by setInProcessServer; it is null until one is set.
   */
  protected static volatile Object logService = null;

  public static boolean start()
  {
    LogIPFLog.debug("LogIPFControl::start() - calling LogIPFControl.initialize().");

    return initialize();
  }

  public static synchronized boolean initialize()
  {
    return LogIPFControlInternal.initialize();
  }

  public static Object getInProcessServer() {
    return logService;
  }

  public static synchronized void setInProcessServer(Object server) {
    logService = server;
  }

  public static synchronized boolean configure(ICCLConfiguration cclConfig) {
    return LogIPFControlInternal.configure(cclConfig);
  }

  public static void terminate()
  {
    LogIPFLog.debug("LogIPFControl::terminate() - calling LogIPFControl.stop().");

    stop();
  }

  public static synchronized void stop() {
    LogIPFControlInternal.stop();
  }

  public static String getErrMsg(short errCode)
  {
    return LogIPFControlInternal.getErrMsg(errCode);
  }

  public static void addConfigObserver(Observer observer) {
    LogIPFControlInternal.addConfigObserver(observer);
  }

  public static void openFeedbackLoop() {
    LogIPFConfigure.openFeedbackLoop();
  }

  public static void closeFeedbackLoop() {
    LogIPFConfigure.closeFeedbackLoop();
  }

  public static String generateSessionID(String passportId, boolean[] flags) throws Exception {
    return LogIPFControlInternal.generateSessionID(passportId, flags);
  }

  public static synchronized boolean initialize(String configFilename) {
    return LogIPFControlInternal.initialize(configFilename);
  }
}
