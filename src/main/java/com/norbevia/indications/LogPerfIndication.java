package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for indications containing performance data.
 */
public class LogPerfIndication extends LogIndication implements ILogPerfIndication {

  /**
   * Component level equals LEVEL1 and method level equals LEVEL5, so they render as detail 1 and
   * 5. Sub-component level matches LEVEL2.
   */
  public static final int LogPerfComponentLevel = 50000;
  // sub-component level is 40,000
  public static final int LogPerfSubComponentLevel = 40000;
  public static final int LogPerfMethodLevel = 10000;

  /**
   * The constructors set the status to START. setStatus accepts any string, not only these values.
   */
  public static final String LogPerfIndication_START="START";
  public static final String LogPerfIndication_FINISH="FINISH";
  public static final String LogPerfIndication_EXIT="EXIT";
  public static final String LogPerfIndication_ENTER="ENTER";
  public static final String LogPerfIndication_CALL="CALL";
  public static final String LogPerfIndication_RETURN="RETURN";
  public static final String LogPerfIndication_BEGIN="BEGIN";
  public static final String LogPerfIndication_LOG="LOG";
    
  private static final long serialVersionUID = 6595467847869210720L;
  //use cclcorej.jar
  protected CCLResourceCounterSet m_rcs = null;

	 /**
	  * Application defined performance data.
	  */
 	protected String m_logData;

	 /**
	  * Corresponding class ID of the transaction that is logged in the 
	  * component.
	  */
	 protected String m_classId;
	 
	 // Corresponding method ID of the transaction that is logged in the component
	 protected String m_methodId;
	 
	 // Corresponding sequence ID of the transaction that is logged in the component
	 protected String m_sequenceId;
	 
	 // Execution ID of the transaction (in case this trx is executed several times)
	 // that is logged in the component
	 protected String m_executionId;

	 // Status of the transaction that is logged in the component
	 protected String m_status;

	 /**
	  * Fetch the current resource counter set.
	  *
	  * @return ResourceCounterSet  THe resource counter set.
 	  * @see com.norbevia.indications.ILogPerfIndication#getRCS()
	  */      
	    public LogResourceCounterSet getRCS() {
	        // Throws ClassCastException when m_rcs is a plain CCLResourceCounterSet, as created by
	        // the no-argument constructor. getCCLRCS has no such restriction.
	        return (LogResourceCounterSet)m_rcs;
	    }

    /**
     * Fetch the current resource counter set.
     * @return CCLResourceCounterSet
     * @see com.norbevia.indications.ILogPerfIndication#getCCLRCS()
     */      
    public CCLResourceCounterSet getCCLRCS() {
        return m_rcs;
    }

	 /**
	  * Set performance data information.
	  *
	  * @param lgdata  The performance data to be logged.
       * @see com.norbevia.indications.ILogPerfIndication#setLogData(String)
	  */      
	 public void setLogData(String lgdata) {
		  if (null == lgdata) {
			  lgdata="";
    		}
		  m_logData = lgdata;
	 }
	 
	 
 	 /**
	  * Fetch the application defined performance data.
	  *
	  * @return String  The data describing some application defined user info..
      * @see com.norbevia.indications.ILogPerfIndication#getLogData()
	  */      
	public String getLogData() {
	    return m_logData;		  
	}

  /**
	  * Sets the corresponding class ID of the transaction that is logged in the component.
	  *
	  * @param clsId  The class ID.
    * @see com.norbevia.indications.ILogPerfIndication#setClassId(String)
	  */
	public void setClassId(String clsId) {
		if (null == clsId) {
			clsId="";
		}
	    m_classId = clsId;
	}	 

 	 /**
	  * Fetch the corresponding class ID of the transaction that is logged
	  * in the component.
	  *
	  * @return String  The class ID.
    * @see com.norbevia.indications.ILogPerfIndication#getClassId()
	  */      
	public String getClassId() {
	    return m_classId;
	}

 	 /**
	  * Sets the corresponding method ID of the transaction that is 
	  * logged in the component.
	  *
	  * @param mthdId  The method ID.
    * @see com.norbevia.indications.ILogPerfIndication#setMethodId
	  */      
	public void setMethodId(String mthdId) {
	    if (null == mthdId) {mthdId="";}
	    m_methodId = mthdId;
	}
	 

 	 /**
	  * Fetch the corresponding method ID of the transaction that is
	  * logged in the component.
	  * 
	  * @return String  The method ID.
    * @see com.norbevia.indications.ILogPerfIndication#getMethodId
	  */      
	public String getMethodId() {
	    return m_methodId;
	}

 	 /**
	  * Sets the corresponding sequence ID of the transaction that is 
	  * logged in the component.
	  *
	  * @param stpId  The sequence ID.
    * @see com.norbevia.indications.ILogPerfIndication#setSequenceId
	  */
	public void setSequenceId(String stpId) {
	    if (null == stpId) {stpId="";} 
	    m_sequenceId = stpId;
	}



 	 /**
	  * Fetch the corresponding sequence ID of the transaction that is 
	  * logged in the component.
	  * 
	  * @return String  The sequence ID.
    * @see com.norbevia.indications.ILogPerfIndication#getSequenceId
	  */      
	public String getSequenceId() {
	    return m_sequenceId;
	}
	      
 	 /**
	  * Fetch the corresponding execution ID of the transaction that is
	  * logged in the component.
	  * 
	  * @return String  The execution ID.
      * @see com.norbevia.indications.ILogPerfIndication#getExecutionId
	  */
    public String getExecutionId() {
        return m_executionId;
    }
	    
 	 /**
	  * Sets the corresponding status of the transaction that is logged in the component.
	  *
	  * @param sts  The status.
    * @see com.norbevia.indications.ILogPerfIndication#setStatus
	  */
	public void setStatus(String sts) {
	    if (null == sts) {sts="";}
	    m_status = sts;
	}


 	 /**
	  * Fetch the corresponding status of the transaction that is logged
     * in the component.
	  * 
	  * @return String  The status.
    * @see com.norbevia.indications.ILogPerfIndication#getStatus
	  */
	public String getStatus() {
	    return m_status;
	}
	      

  /**
	  * Constructor.  Creates an indication with a reference to
	  * a ResourceCounterSet that will be provided by the caller.
	  *
	  * @param component  This object's sender.
	  * @param buildnum  Component build number.
	  * @param rcs  Reference to a resource counter set.
	  */
    public LogPerfIndication(String component, int buildnum, CCLResourceCounterSet rcs) {
        	// m_rcs is stored as given. writeExternal, readExternal and rendering all dereference
        	// it, so a null set fails there.
        	super(component, buildnum);
        	m_group = PERF;  // Group #
        	m_rcs = rcs;
        	// performance indications start at the component level
        	m_level = LogPerfIndication.LogPerfComponentLevel;
        	m_logData = "";
         	m_classId = "";
         	m_methodId = "";
         	m_sequenceId="";
        	// The execution id is the creation time in milliseconds plus this object's hash code
        	// in hex, for example "<millis>_1b6d3586". No setter exists here; only readExternal
        	// replaces it.
        	m_executionId = System.currentTimeMillis() +"_" + Integer.toHexString(this.hashCode());
        	m_status = LogPerfIndication_START;
 	}

	/**
	 * Constructor.  Creates an indication with a reference to
	 * a ResourceCounterSet that will be provided by the caller.
	 *
	 * @param component  This object's sender.
	 * @param buildnum  Component build number.
	 * @param rcs       Reference to a resource counter set.
	 */
	public LogPerfIndication(String component, int buildnum,
			LogResourceCounterSet rcs) {
		super(component, buildnum);
		m_group = PERF; // Group #
		m_rcs = rcs;
		// performance indications start at the component level
		m_level = LogPerfIndication.LogPerfComponentLevel;
		m_logData = "";
		m_classId = "";
		m_methodId = "";
		m_sequenceId="";
		m_executionId = System.currentTimeMillis() +"_" + Integer.toHexString(this.hashCode());
		m_status = LogPerfIndication_START;
	}

    /**
	 * Constructor.  Initializes indication with an empty component ID,
	 * a default build number and a new resource counter set.
	 */
	public LogPerfIndication() {
    // readExternal fills the counter set created here, so this constructor leaves m_rcs ready for
    // deserializing.
    this("", 0, new CCLResourceCounterSet());
    }
	

	 /**
	  * Override externalization methods to handle data members 
	  * implemented by this class.
	  */
	 public void writeExternal( ObjectOutput out ) {
	     // This class's own fields go first and super.writeExternal goes last; readExternal relies
	     // on that order.
	     try {
			out.writeUTF(m_classId);
			out.writeUTF(m_methodId);
			out.writeUTF(m_sequenceId);
            out.writeUTF(m_executionId);
            out.writeUTF(m_status);
		    // An int chunk count comes before the log data, so the reader knows how many writeUTF
		    // records follow.
		    int logDataUTF8ByteSize = getUTF8ByteSize( m_logData);
			if (MAX_UTF_BUFFER_SIZE >= logDataUTF8ByteSize) 
			{
			    out.writeInt(1);
			    out.writeUTF(m_logData);
			} 
			else 
			{
			    // The split is by characters. 100000 characters give 100000/21845 + 1 = 5 chunks,
			    // four of 21845 and one of 12620. An exact multiple such as 87380 still gives 5
			    // chunks, the last one empty.
			    int logDataChunks = m_logData.length()/UNICODE_STREAM_MAGIC_NUMBER + 1;
			    out.writeInt(logDataChunks);
			    int ii = 0;
			    for (ii = 0; ii < logDataChunks -1; ++ii) 
			    {
				out.writeUTF(m_logData.substring(ii*UNICODE_STREAM_MAGIC_NUMBER,
							  (ii+1)*UNICODE_STREAM_MAGIC_NUMBER));
			    }
			    out.writeUTF(m_logData.substring(ii*UNICODE_STREAM_MAGIC_NUMBER));
			}
		    // The counter set sits between the log data and the base fields on the wire.
		    m_rcs.writeExternal(out);
			super.writeExternal(out);
		} catch (Exception e)	 {
			 LogIPFLog.warn("Indication could not be sent to the log server.",
				       e);
	     }
	 }
   
    /**
     * Override externalization methods to handle data members
     * implemented by this class.
     */
    public void readExternal(ObjectInput in) {
        try {
          this.m_classId = in.readUTF() ;
          this.m_methodId = in.readUTF() ;
          this.m_sequenceId = in.readUTF() ;
          this.m_executionId = in.readUTF() ;
          this.m_status = in.readUTF() ;
            // Any count other than 1 goes through the loop, so 0 or a negative count yields an
            // empty string.
            int logDataChunks = in.readInt();
            if (1 == logDataChunks) {
                this.m_logData = in.readUTF();
            } else {
                // This sets the initial capacity only; the builder grows to fit all chunks.
                StringBuilder tmpLogData = new StringBuilder(MAX_UTF_BUFFER_SIZE);
                for (int ii = 0; ii < logDataChunks; ++ii) {
                    tmpLogData.append(in.readUTF());
                }
                this.m_logData = tmpLogData.toString();
            }
          // Reads into the existing m_rcs, so it must be non-null before deserializing.
          m_rcs.readExternal(in);
          super.readExternal(in);
        } catch (Exception e)    {
          LogIPFLog.warn("Received a corrupted indication.", 
                   e);
        }
      }

	/**
	 * Render the indication as a string.
	 */
	public String toString() {
          	StringBuilder msg = new StringBuilder(512);
	    LogPerfRenderer.render(msg, this);
	    return msg.toString();
	}

}
