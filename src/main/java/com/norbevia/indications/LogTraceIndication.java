package com.norbevia.indications;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for indications intended for trace messages.
 */
public class LogTraceIndication extends LogIndication implements
        ILogTraceIndication {

	 /**
	  * Static constants to define actions to perform
	  */
	 // Bad Action
	 public static final byte UNDEFINED = 0;
    
	 // Start Action
	 public static final byte START = 1;
 
	 // Stop Action
	 public static final byte STOP = 2;
 
	 // Call Action
	 public static final byte CALL = 3;
 
	 // Return Action
	 public static final byte RETURN = 4;
 
	 // Enter Action
	 public static final byte ENTER = 5;
 
	 // Exit Action
	 public static final byte EXIT = 6;
 
	 // Send Action
	 public static final byte SEND = 7;
 
 	 // Receive Action
	 public static final byte RECEIVE = 8;
 
	 // Version Action
	 public static final byte VERSION = 9;
 
	 // Build # Action
	 public static final byte BUILDNUM = 10;
    
	 // trace
	 public static final byte TRACE = 11;
  
    /**
	  * Version number for versioning 
	  */
    private static final long serialVersionUID = 9132866834182702628L;

 	 /**
	  * Trace message.
	  */
 	protected String m_annotation;
	
	 /**
	  * Trace object.
	  */
	 protected String m_object;
	

	 /**
	  * Sets a message into the trace message.
	  *
	  * @param msg  The message.
	  * @see com.norbevia.indications.ILogTraceIndication#setMessage
	  */      
	 public void setMessage(String msg) {
		  if (null == msg) { msg=""; }
		  m_annotation = msg;
	 }

	 
	 /**
	  * Fetch the trace message.
	  *
	  * @return String The trace message.
	  * @see com.norbevia.indications.ILogTraceIndication#getMessage
	  */      
	 public String getMessage() {
		  return m_annotation;
	 }

	 
	 /**
	  * Associates an object with the return.
	  *
	  * @param obj  The object.
	  * @see com.norbevia.indications.ILogTraceIndication#setObject
	  */      
	 public void setObject(String obj) {
		  if (null == obj) { obj=""; }
		  m_object = obj;
	 }
	 
 	 /**
	  * Fetch the object associated with the indication.
	  *
	  * @return String The object
	  * @see com.norbevia.indications.ILogTraceIndication#getObject
	  */      
	 public String getObject() {
		  return m_object;
	 }

	 /*
	  * Table of action values and their corresponding strings,
	  * indexed by action code.
	  */
	 public static String[] m_actionList = new String[(TRACE+1)];

	 /**
	  * Action to perform (start, stop or trace)
	  */
 	protected byte m_action = UNDEFINED;
   
	 /**
	  * Requester
	  */
 	protected String m_requester;

	 static {
	     // Each action code indexes its own name, so the codes must stay contiguous in 0..TRACE. A
	     // new code needs a larger array and an entry here.
	     m_actionList[UNDEFINED]= "UNDEFINED";
	     m_actionList[START]    =       "START";
	     m_actionList[STOP ]    =       "STOP";
	     m_actionList[CALL ]    =       "CALL";
	     m_actionList[RETURN]   =       "RETURN";
	     m_actionList[ENTER]    =       "ENTER";
	     m_actionList[EXIT ]    =       "EXIT";
	     m_actionList[SEND ]    =       "SEND";
	     m_actionList[RECEIVE]  =       "RECEIVE";
	     m_actionList[VERSION]  =       "VERSION";  
	     m_actionList[BUILDNUM] =       "BUILDNUM";
	     m_actionList[TRACE]   =        "TRACE";
	 }

	 /**
	  * Associate an action to perform with this indication.
	  *
	  * @param act  The action to perform.
	  * @see com.norbevia.indications.ILogTraceIndication#setAction
	  */      
	 public void setAction(byte act) {
	     // Out-of-range codes, including negatives, are stored as UNDEFINED rather than rejected.
	     if (act < UNDEFINED || act > TRACE) {
	         m_action = UNDEFINED;
	     } else {
    	     m_action = act;
     	 }
	 }
	 	 
 	 /**
	  * Fetch this indication's action code.
	  *
	  * @return byte The action code.
	  * @see com.norbevia.indications.ILogTraceIndication#getAction
	  */      
	 public byte getAction() {
		  return m_action;
	 }
 
    /**
     * Fetch this indication's action description
     *
     * @return String The action description
     * @see com.norbevia.indications.ILogTraceIndication#getActionString
     */
    public String getActionString() {
        // The range is checked again because readExternal stores the action byte without going
        // through setAction. Such a value renders as an empty string.
        if (m_action < UNDEFINED || m_action > TRACE) {
            return "";
        } else {
            return m_actionList[m_action];
        }
    }

	 /**
	  * Set the trace requester name
	  *
	  * @param requester The requester name.
	  * @see com.norbevia.indications.ILogTraceIndication#setRequester
	  */      
	 public void setRequester(String requester) {
		  if (null == requester) {
			  m_requester = "";
		  } else {
			  m_requester = requester;
		  }
	 }
       	 
	  /**
	   * Fetch this indication's requester name
	   *
	   * @return String  The requester name
	   * @see com.norbevia.indications.ILogTraceIndication#getRequester
	   */      
	 public String getRequester() {
		    return m_requester;
	 }


	 /**
	  * Constructor.  Creates a trace indication for the given component.
	  *
	  * @param component  The sending component
	  * @param buildnum  The component's build number.
	  */
     public LogTraceIndication(String component, int buildnum){
		super(component, buildnum);
		m_group = TRACE;  // Group # for trace

		m_annotation = "";
		m_object = "";
 		m_requester = "";
    }
    
    
    /**
     * Empty component and build number 0; readExternal overwrites the inherited fields.
     */
    public LogTraceIndication(){
        this("",0);
    }

	 /**
	  * Basic implementation of the externalization methods.  Obviously,
	  * this implementation takes care only of the data members defined here
	  * (which excludes non-transient data members of the parent class).
	  * To externalize additional data members, both child and parent 
	  * classes must define their own custom implementation and then 
	  * call this implementation (or write their own).
	  */
	 public void writeExternal( ObjectOutput out ) {
	     // Wire order is the annotation chunk count and chunks, then object, action and requester,
	     // then the base fields. readExternal must match it.
	     try {
	 	    // Splitting any string to be written that could possibly be longer 
	 	    // than the allowed size of the java modified UTF-8 encoding.
		    int logDataUTF8ByteSize = getUTF8ByteSize( m_annotation);
			if (MAX_UTF_BUFFER_SIZE >= logDataUTF8ByteSize) 
			{
			    out.writeInt(1);
			    out.writeUTF(m_annotation);
			}
			else 
			{
			    // Same split as perf log data: 90000 characters give 5 chunks, four of 21845 and
			    // one of 2620.
			    int logDataChunks = m_annotation.length()/UNICODE_STREAM_MAGIC_NUMBER + 1;
			    out.writeInt(logDataChunks);
			    int ii = 0;
			    for (ii = 0; ii < logDataChunks -1; ++ii) 
			    {
				out.writeUTF(m_annotation.substring(ii*UNICODE_STREAM_MAGIC_NUMBER,
							  (ii+1)*UNICODE_STREAM_MAGIC_NUMBER));
			    }
			    out.writeUTF(m_annotation.substring(ii*UNICODE_STREAM_MAGIC_NUMBER));
			}
			out.writeUTF(m_object);
			// Written as one byte, so action codes must stay within byte range.
			out.writeByte(m_action);
			out.writeUTF(m_requester);
			super.writeExternal(out);
		} catch (Exception e)	 {
			 LogIPFLog.warn("LogTraceIndication could not be sent to the log server.",
				       e);
	     }
	 }

    
	 public void readExternal(ObjectInput in) {
		  try {
		      // Splitting any string to be written that could possibly were longer 
     			// than the allowed size of the java modified UTF-8 encoding.
		      int logDataChunks = in.readInt();
		      // A count of 1 means one record. Any other count, including 0, goes through the
		      // loop.
		      if (1 == logDataChunks) {
			  m_annotation = in.readUTF();
		      } else {
			  StringBuilder tmpLogData = new StringBuilder(MAX_UTF_BUFFER_SIZE);
			  for (int ii = 0; ii < logDataChunks; ++ii) 
			  {
			      tmpLogData.append(in.readUTF());
			  }
			  m_annotation = tmpLogData.toString();
		      }
      	      m_object = in.readUTF();

      	     // Set the action code.
			    m_action = in.readByte() ;

				 m_requester = in.readUTF() ;
				 // Base fields are read last, matching the write order.
				 super.readExternal(in);
		  } catch (Exception e) {
				LogIPFLog.warn("Received a corrupted indication.", 
					       e);
		  }
	 }
	 /**
	  * Render the indication as a string.
	  */
	public String toString() {
        StringBuilder msg = new StringBuilder(512);
		LogTraceRenderer.render(msg, this);
		return msg.toString();
	}

}
