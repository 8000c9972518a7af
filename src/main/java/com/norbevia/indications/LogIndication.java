package com.norbevia.indications;

import com.norbevia.indications.internal.config.LogIPFControlInternal;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for all logging indications.  This class is basically
 * just a convenient place to put common attributes listed below.
 *
 * The following is a list of the fields an indication object
 * may carry in addition to whatever fields its specific 
 * sub-class adds:
 *  m_version;
 *  m_ipaddr;
 *  m_ipaddrStr;
 *  m_port;
 *  m_procID;
 *  m_time;
 *  m_session;
 *  m_loggerName;
 *  m_request;
 *  m_step;
 *  m_subRequest;
 *  m_thread;
 *  m_compid;
 *  m_buildnum;
 *  m_group;
 *  m_level;
 *  
 */
public class LogIndication implements ILogIndication {

    /**
     * @see java.io.Serializable
     */ 
    private static final long serialVersionUID = -1957601317810529490L;
    
    //Setup the constants describing the maximum size a string should
    //be so that it does not violate the java modified UTF-8 encoding
    //specification. 
    protected final int MAX_UTF_BUFFER_SIZE = 65535;
    //Chunk size, in characters, used when splitting strings whose
    //encoded size exceeds MAX_UTF_BUFFER_SIZE. A character takes at most
    //three bytes, so a chunk of 21845 never exceeds it.
    protected final int UNICODE_STREAM_MAGIC_NUMBER = MAX_UTF_BUFFER_SIZE / 3;
	 // group -- Group Number 
	 public static final byte NONE  = 0;
	 /**
	  * Group codes are written as a single byte by writeExternal, so any new group must fit in a
	  * byte.
	  */
	 public static final byte AUDIT = 1;
	 public static final byte PERF  = 2;
	 public static final byte TRACE = 3;
 
	 // level -- Level Number
	public static final int OFF     = 2147483647;     //0x7fffffff;
	/**
	 * Levels fall as detail grows: LEVEL1 at 50000 is the least detailed and LEVEL5 at 10000 the
	 * most. OFF and ALL sit at the int extremes, so every level compares below OFF and above ALL.
	 */
	public static final int LEVEL1  = 50000;          //0xc350;
	public static final int LEVEL2  = 40000;          //0x9c40;
	public static final int LEVEL3  = 30000;          //0x7530;
	public static final int LEVEL4  = 20000;          //0x4e20;
	public static final int LEVEL5  = 10000;          //0x2710;
    public static final int ALL     = -2147483648;     //0x80000000; 
 
    // log level for performance, only for LogPerfIndication and its subclasses
    public static final boolean LOG_PERF_ENABLED = true; 
    

	 // If a session id begins with this prefix,
	 // the session id would be hashed for log rendering
	 public static final String SESSION_ID_FLAG_PREFIX = "f:";
	 // Number of leading characters stripped from a flagged session id
	 public static final int SESSION_ID_FLAG_PREFIX_LENGTH = 4;
	 
    /**
     * This indication's version number
     */
    private byte m_version;
	 
	 /**
	  * IP address
	  */
    protected byte[]  m_ipaddr;

    protected String  m_ipaddrStr;

    // timezone offeset
    protected short m_tzOffset;
    
	 /**
	  * Port number
	  */
	 protected char m_port;
    
    /**
     * Process ID
     */
    protected int     m_procID;
    
	 /**
	  * Time...
     */

    protected long    m_time;
    
	 /**
     * Corresponding Session ID of the transaction that is logged in the 
     */
    protected String  m_session;
    
 	 /**
     * Name of the corresponding Logger where the indication is logged in the Client 
     */
    protected String  m_loggerName;
    
	 // Request id of the transaction that is logged in the component
    protected String  m_request;
    
	 // Step id of the transaction that is logged in the component
    protected String  m_step;
    
	 // Sub-Request id of the transaction that is logged in the component
    protected String  m_subRequest;
 
	 // Thread name of who is logging the indication
    protected String  m_thread;
    
	 // Component name where the indication is logged from
    protected String  m_compid;
    
    // Build number of the component where the indication is logged from
    protected int  m_buildnum;
    
	 // group number of the indication
    protected byte  m_group;

    // level number of the indication
    protected int  m_level;
    
    // Constant for field separater
    public static final char FieldSeparator = '\t';
    
    /**
     * Fetch this indication's verison number
     * @return byte  The version number;
     * @see com.norbevia.indications.ILogIndication#getVersion()
     */      
    public byte getVersion(){
    	// Always 1 unless readExternal has replaced it with the sender's value.
    	return m_version;
    }
	 /**
	  * Fetch this indication's IP address object.
	  *
	  * @return byte[]  The IP address.
 	  * @see com.norbevia.indications.ILogIndication#getIPAddr()
	  */      
	 public byte[] getIPAddr(){
		  return m_ipaddr;
	 }

  /**
	  * Fetch this indication's IP address as a string version.
	  *
	  * @return String  The IP address as string
 	  * @see com.norbevia.indications.ILogIndication#getIPAddrStr()
	  */      
	 public String getIPAddrStr(){
		  return m_ipaddrStr;
	 }

 	  
	 /**
	  * Set this indication's port number.
 	  * @see com.norbevia.indications.ILogIndication#setPort(int)
	  */
	 public void setPort(int p_port) {
	     // Anything outside 1..65535, including 0 and negatives, is stored as 0. The char field
	     // can only hold an unsigned 16-bit value.
	     if (0>=p_port || p_port>65535) // invalid port range
		 {
	         p_port=0;
	     }
	     m_port=(char)p_port;
	 }


	 /**
	  * Fetch this indication's port number.
	  *
	  * @return int  The port number.
 	  * @see com.norbevia.indications.ILogIndication#getPort()
	  */
	 public int getPort() {
	     // The char widens to int, so the result is always in 0..65535.
	     return m_port;
	 }

    /**
     * Fetch the process ID.
	  * @return int  The process ID.
	  * @see com.norbevia.indications.ILogIndication#getProcID()
     */      
    public int getProcID() {
        return m_procID;
    }
    
	 
	 /**
	  * Adds the current time to this indication.
	  * @see com.norbevia.indications.ILogIndication#setTime()
	  */      
	 public void setTime() {
		  // Setup the time
		  m_tzOffset = LogIPFControlInternal.getTimeZoneOffset();
      // Refreshes the time zone offset together with the time, but leaves the IPF control flag as
      // it is.
      m_time = System.currentTimeMillis();
	 }

	 
	 /**
	  * Fetch this indication's time.
	  *
	  * @return long  The time in milliseconds.
 	  * @see com.norbevia.indications.ILogIndication#getTime()
	  */      
	 public long getTime() {
	     return m_time;
	 }

	 
	 /**
	  * Starts true. It is cleared by setTime(long) with a positive value, or set either way by
	  * setTimeStampedControlledByIPF.
	  */
	 private boolean ipfHasTimeStampControl = true;
	 /**
	  * Make {@link LogIPFControl} reset the time of this indication.<br>
	  * This method is intended to prevent the indication from being logged
	  * with an incorrect time, for example, when this indication
	  * is received from an external node.<br>
	  *
	  * <p>Note that, when this method is called with argument <b>false</b> IPF 
	  * <i>cannot</i> be uset to change the time stamp of this indication.
	  * 
	  * @param bIpfHasControl Determines if IPF controls this objects timestamp
	  * @see #isTimeStampedControlledByIPF()
	  * @see #setTime(long)
	  */
	 public void setTimeStampedControlledByIPF(final boolean bIpfHasControl)
	 {
	     ipfHasTimeStampControl = bIpfHasControl;
	 }
	 
	 
	 /**
	  * Determines if {@link LogIPFControl} considers this indication
	  * time stamped.<br>  
	  * The default value is <code>true</code> and calling 
	  * {@link #setTime(long)} sets it to <code>false</code>.<br>
	  * Therefore, any indications the application needs to timestamp by itself 
	  * must call {@link #setTime(long)} in order to serve their intended 
	  * purpose.
	  * 
	  * @return <code>true</code> if IPF should alter this object's timestamp.  
	  * @see #setTime(long)
	  * @see #setTimeStampedControlledByIPF(boolean)
	  */
	 public boolean isTimeStampedControlledByIPF()
	 {
	     return ipfHasTimeStampControl; 
	 }
	 
 	 /**
	  * Adds passed time to this indication.
	  *
	  * <p>
	  * This method is intended for timestamping this indication, as opposed
	  * to using {@link #setTime()} when transmitting this indication to
	  * a non-local process.
	  * 
	  * @param t Time in milliseconds
 	  * @see com.norbevia.indications.ILogIndication#setTime(long)
	  * @see #setTimeStampedControlledByIPF(boolean)
	  */      
    public void setTime(final long t) {
        // Zero or negative times are rejected with a warning. Neither the time nor the IPF control
        // flag changes.
        if (t <= 0L)
        {
	        LogIPFLog.warn("Attempting to apply zero timestamp to indication");
					LogIPFLog.warn("Time left uninitialized");
					return;
        }
        // Flag to tell isTimeStamped the time was set by an event trigger.
        setTimeStampedControlledByIPF(false);
        m_time = t;
	}
	 
	 /**
	  * Sets the name of the logger.
	  *
	  * @param lName  The logger name.
 	  * @see com.norbevia.indications.ILogIndication#setLoggerName
	  */      
	 public void setLoggerName(String lName) {
		  // Null is stored as "" so rendering and writeUTF never receive null; the other string
		  // setters follow the same rule.
		  if (null == lName) {
			  lName=""; 
		  } 
		  m_loggerName = lName;
	 }

 /**
  * Fetch the logger name.
  *
  * @return String  The name of the logger.
	  * @see com.norbevia.indications.ILogIndication#getLoggerName
  */      
	 public String getLoggerName() {
		  return m_loggerName;
	 }

	 
	 /**
	  * Sets the corresponding Session ID of the transaction that is logged in the 
	  * component.
	  *
	  * @param session  The session ID.
 	  * @see com.norbevia.indications.ILogIndication#setSession
	  */      
	 public void setSessionID(String session) {
  		// Null and empty both become "" without going through processSessionID.
  		if (null == session
 			|| session.length() ==0 ) {
  			m_session = ""; 
  			} else {
  			    m_session = processSessionID(session) ;
  		    }
		 }


    /**
     * <b>Passport</b> is the old <b>reserved SESSION ID prefix</b>. "means plain passport transfer over
     * wire and the consumer if need keep it in clear, they have to do this decision themself".
     * 
     * A clear text passport id should not be used as a session id in this case.
     * 
     * @param session the session id got from logger configuration
     * @return the new session id ready for rendering or the original one
     */
    private String processSessionID(final String session) {
        String newSessionID = session;

        // Only ids starting with one of these four prefixes are replaced. Every other id is stored
        // unchanged.
        if (session.startsWith("101:") || session.startsWith("111:") 
                || session.startsWith("110:") || session.startsWith("010:")) {
            // m_compid and m_loggerName are read here only for this warning. Setting the logger
            // name before the session id makes it appear in the message.
            LogIPFLog.warn("LogIndication::processSessionID -- An clear text passport id is used by component " + m_compid + ", logger: " + m_loggerName);
            // The same one-element array goes to both the hashing call and the fallback.
            boolean[] flags = new boolean[] {true};
            try {
                newSessionID = LogIPFControl.generateSessionID(session, flags);
            } catch (Exception e) {
                LogIPFLog.error("LogIndication::processSessionID -- Cannot generate hash for session id.", e);
                // If hashing throws, the raw id is kept but passed through addFlagToSessionID
                // rather than dropped.
                newSessionID = LogIPFControlInternal.addFlagToSessionID(session, flags);
            }    
        }

        return newSessionID;
    }

    
	 /**
	  * Fetch the session ID.
	  *
	  * @return String  The session ID.
	  * @see com.norbevia.indications.ILogIndication#getSessionID
	  */      
	 public String getSessionID() {
   		 return m_session;
	 }

	 /**
	  * 
	  * @return The rendered session id
	  */
	 public String getRenderedSessionID() {
 	     if ((null!=m_session) && (m_session.startsWith(SESSION_ID_FLAG_PREFIX))) {
     	     return m_session.substring(SESSION_ID_FLAG_PREFIX_LENGTH);
	     }
	     return m_session;
	 }
	 
	 /**
	  * Sets the request ID.
	  *
	  * @param request  The request ID.
 	  * @see com.norbevia.indications.ILogIndication#setRequestID(String)
	  */      
	 public void setRequestID(String request) {
		  if (null == request)
		  { 
			request=""; 
		  } 
		  m_request = request;
	 }

	/**
	 * Fetch the request ID.
	 *
	 * @return String  The request ID.
	 * @see com.norbevia.indications.ILogIndication#getRequestID
	 */      
	 public String getRequestID() {
		  // Repairs a null request id in place on read, so later calls and rendering see "" rather
		  // than null.
		  if (null == m_request) {
			  LogIPFLog.warn("Missing eequest ID (Level " +
							 getLevel() +
							 "). The logger is " +
							 getLoggerName());
			  // fix up, be carefull on this. 
			  m_request="";
		  }
		  return m_request;
	 }
	 /**
	  * Sets the step ID.
	  *
	  * @param step  The step ID.
 	  * @see com.norbevia.indications.ILogIndication#setStepID
	  */      
	 public void setStepID(String step) {
		  if (null == step)
		  { 
			  step=""; 
		  } 
		  m_step = step;
	 }
        
	 /**
	  * Fetch the step ID.
	  *
	  * @return String  The step ID.
 	  * @see com.norbevia.indications.ILogIndication#getStepID
	  */      
	 public String getStepID() {
		  return m_step;
	 }
	 
	 /**
	  * Sets the sub-request ID.
	  *
	  * @param srequest  The sub-request ID.
 	  * @see com.norbevia.indications.ILogIndication#setSubRequestID
	  */
	 public void setSubRequestID(String srequest) {
		  if (null == srequest)
		  { 
			  srequest=""; 
		  } 
		  m_subRequest = srequest;
	 }
		 
	 /**
	  * Fetch the sub-request ID.
	  *
	  * @return String  The sub-request ID.
	  * @see com.norbevia.indications.ILogIndication#getSubRequestID
	  */      
	 public String getSubRequestID() {
		  return m_subRequest;
	 }
	 
	 /**
	  * Fetch the thread's name.
	  *
	  * @return String  The thread's name
	  * @see com.norbevia.indications.ILogIndication#getThreadID
	  */      
	 public String getThreadID() {
		  return m_thread;
	 }


  /**
	  * SetThreadId is a co-operative method that allows Looger java objects
	  * that can add setThreadId() to copy source objects where they cannot
			* Note, m_thread defaults to "CurrentThread.getName()"
	  * when constructed IE: NOT null.
	  * A null argument leaves m_thread unchanged.
  *@see com.norbevia.indications.ILogIndication#setThreadID(String)
	  */
	 public void setThreadID(String aThreadId){
		 	if (null != aThreadId){
			   m_thread = aThreadId;
		 	}
	 }

	 /**
	  * Fetch the id of this indication's originating component.
	  *
	  * @return String  The component's ID.
 	  * @see com.norbevia.indications.ILogIndication#getComponentID
	  */      
	 public String getComponentID() {
		  return m_compid;
	 }
    
	 /**
	  * Fetch the build number of the component where this indication 
	  * originated.
	  *
	  * @return int  Component's build number.
	  * @see com.norbevia.indications.ILogIndication#getBuildNumber
	  */      
	 public int getBuildNumber() {
    		return m_buildnum;
	 }
    

	 /**
	  * Fetch the indication's group identifier.
	  *
	  * @return byte  The group number.
	  * @see com.norbevia.indications.ILogIndication#getGroup
	  */      
	 public byte getGroup() {
        return m_group;
	 }
    

 	 /**
	  * Fetch the indication's time zone offset.
	  *
	  * @return short The offset.
	  * @see com.norbevia.indications.ILogIndication#getTimeZoneOffset
	  */      
	 public short getTimeZoneOffset() {
		  return m_tzOffset;
	 }

 	
  /**
  * Set the level of this indication.
  *
  * @param level  the level to be set.
  * @see com.norbevia.indications.ILogIndication#setLevel
  */       
  public void setLevel(int level) {
      m_level = level;
  }

	 /**
	  * Fetch the indication's level identifier.
	  *
	  * @return int  The level number.
	  * @see com.norbevia.indications.ILogIndication#getLevel
	  */      
	 public int getLevel() {
    		return m_level;
	 }


	 /**
	  * Constructor.  Initializes indication with an empty component ID
	  * and a default build number.
	  */
	public LogIndication() {
		this("", 0 );
	}
	
	
	 /**
	  * Constructor.
	  */
    LogIndication(String component, int buildnum) { 
	     // writeExternal sends this version byte first. readExternal reads it back, but nothing
	     // here branches on it.
	     m_version = 1;		 
	     m_procID = LogIPFConfigure.DispatcherID; 
	     m_session = ""; 
	     m_loggerName = "";
	     m_request = ""; 
	     m_step = ""; 
	     m_subRequest = ""; 
	     // The thread name is captured at construction. An indication built on one thread and sent
	     // from another still names the creating thread unless setThreadID overrides it.
	     m_thread = Thread.currentThread().getName();
	     if (null == component) { 
	         m_compid=""; 
	     } else { 
	         m_compid=component;
	     }
	     m_buildnum = buildnum;
	     m_group = NONE;             // initial group is NONE
	     m_level = LEVEL5;           // initial value is 10000

	     // Time stays 0 until one of the setTime methods runs. Rendered before that, it shows the
	     // start of the epoch.
	     m_time = 0L;
	 
		   // initialize port
	     setPort(LogIPFConfigure.getDispatcherPort());

	     // Initialize the IP address
				m_ipaddr = LogIPFControlInternal.get_ipaddr();

	     m_ipaddrStr = LogIPFControlInternal.get_ipaddrStr();
    
	     // Setup and store the timezone offset
	     m_tzOffset = LogIPFControlInternal.getTimeZoneOffset(); 
		   
    } // end constructor

    /**
    * Static method converting the user level to the dispatcher level
    */
    public static int toInteger(int detail) {
        // Maps a level to 1..5. For example, 50000/10000 - 6 = -1 gives 1, and 10000/10000 - 6 =
        // -5 gives 5. Integer division drops remainders, so 25000 gives abs(2 - 6) = 4.
        return Math.abs( detail/10000 - 6);
    }
	
	 /**
	  * Basic implementation of the externalization methods.  Obviously,
	  * this implementation takes care only of the data members defined here
	  * (which excludes non-transient data members of sub-classes).
	  * To externalize additional data members, sub-classes must override 
	  * These methods and then call these methods to handle the data members
	  * from their parent class.
	  */
	 public void writeExternal( ObjectOutput out ) {
		  // The field order here is the wire format, and readExternal must read the same types in
		  // the same order. Subclasses write their own fields before calling this. Any exception,
		  // such as a UTFDataFormatException for a string over 65535 encoded bytes, is logged and
		  // swallowed, so the stream may hold a partial record.
		  try {
		      // Write out this indication's version number.
				 out.writeByte(m_version);
			    // Only the string form of the address is written. After readExternal, m_ipaddr
			    // keeps the value the receiving constructor assigned.
			    out.writeUTF(m_ipaddrStr);
			    // Written as a 16-bit char, which is why setPort limits the value to 0..65535.
			    out.writeChar(m_port);
			    out.writeInt(m_procID);
			    out.writeLong(m_time);
				 out.writeUTF(m_session);
				 out.writeUTF(m_request);
				 out.writeUTF(m_step);
				 out.writeUTF(m_subRequest);
				 out.writeUTF(m_thread);
				 out.writeUTF(m_compid);
				 out.writeInt(m_buildnum);
				 out.writeByte(m_group);
				 out.writeShort(m_tzOffset);
					out.writeInt(m_level);
    				out.writeUTF(m_loggerName);
			    out.flush();
		  } catch (Exception e) {
			      LogIPFLog.warn("Indication could not be sent to the log server.",
				       e);


		  }
	 }

		    
	 /**
	  * Mirrors writeExternal field for field. If a read fails, fields already read keep their new
	  * values and the rest keep their old ones.
	  */
	 public void readExternal(ObjectInput in) {
		  try {
		      // Version number read, but not used (at the moment)
				 m_version = in.readByte();
			    m_ipaddrStr = in.readUTF() ;
			    m_port = in.readChar() ;
			    m_procID = in.readInt() ;
			    m_time = in.readLong();
      	    m_session = in.readUTF() ;
				 m_request = in.readUTF() ;
				 m_step = in.readUTF() ;
				 m_subRequest = in.readUTF() ;
				 m_thread = in.readUTF() ;
				 m_compid = in.readUTF() ;
				 m_buildnum = in.readInt() ;
				 m_group = in.readByte() ;
				 m_tzOffset = in.readShort() ;
				 m_level = in.readInt();
				 m_loggerName = in.readUTF();
		  } catch (Exception e) {
				LogIPFLog.warn("Received a corrupted indication.", 
					       e);
		  }
	 }
	 
	 
	/**
	 * Calculates the size in bytes of a string when encoded in the
	 * java modified UTF-8 format. Each character takes one to three
	 * bytes; the null character takes two.
	 * @param inStr - string you want to calculate the size of
	 * @return byteSize - The size in bytes of the encoded string.
	 */
	protected int getUTF8ByteSize( String inStr) {
	    // For example, "aé€" counts 1 + 2 + 3 = 6 bytes. Each half of a surrogate pair is at least
	    // 0x800 and counts 3, matching how modified UTF-8 encodes supplementary characters as two
	    // 3-byte units.
	    int byteSize = 0;
	    int strLen = inStr.length();
	    for (int ii = 0; ii < strLen; ++ii) {
	        char aChar = inStr.charAt(ii);
	        // U+0000 takes two bytes in modified UTF-8, unlike standard UTF-8.
	        if (aChar == 0x00) {
	            byteSize += 2;
		} else if (aChar < 0x80) {
		    byteSize++;
		} else if (aChar < 0x800) {
		    byteSize += 2;
		} else {
		    byteSize += 3;
		}
	    }
	    return byteSize;
	}

    /**
     * Checks whether the string can be written in the java modified UTF-8
     * format without exceeding its size limit.
     * @param inStr The string being checked
     * @param msgToInsert Component Id and method inserted as part of the message.
     * @return inStr if it is under the limit, otherwise a message built from
     * msgToInsert telling that the limit was exceeded.
     */
    protected String checkUTFDataFormatException( String inStr, String msgToInsert) {
   	int byteSize = getUTF8ByteSize( inStr);
        // Exactly 65535 bytes still passes. One more byte returns the replacement message instead
        // of the string.
        if (MAX_UTF_BUFFER_SIZE < byteSize) {
            return (msgToInsert + " given to IPF exceeded the maximum Java modified UTF representation of a String");
        }
        return inStr;
	}


}
