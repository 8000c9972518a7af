/*
 * Adds an operation name and free-text log data to the general log indication, and defines string
 * constants for operations and outcomes. The constructor places the indication in the AUDIT group
 * and sets both fields to empty strings, and the setters keep them non-null and strip line breaks
 * from log data. writeExternal sends the operation, then the log data as a counted sequence of UTF
 * strings so it can exceed a single writeUTF's size limit, then the superclass fields;
 * readExternal mirrors that order. toString renders through LogAuditRenderer.
 */
package com.norbevia.indications;

import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LogAuditIndication extends LogIndication
  implements ILogAuditIndication
{
  protected String m_operation;
  protected String m_logData;
  public static final String defaultRequestID = " ";

  /**
   * Operation names meant for setOperation; they are plain strings and setOperation accepts any
   * value.
   */
  public static final String ADD = "Add";
  public static final String QUERY = "Query";
  public static final String UPDATE = "Update";
  public static final String DELETE = "Delete";
  public static final String MOVE = "Move";
  public static final String COPY = "Copy";
  public static final String EXPORT = "Export";
  public static final String IMPORT = "Import";
  public static final String EDIT = "Edit";
  public static final String EXECUTE = "Execute";
  public static final String VIEW = "View";
  public static final String EDITPARAMETERS = "EditParameters";
  public static final String STARTSERVICE = "StartService";
  public static final String STOPSERVICE = "StopService";
  public static final String UPGRADE = "Upgrade";
  public static final String UPGRADEINFO = "UpgradeDetails";
  public static final String LISTARCHIVES = "ListArchives";
  public static final String NOTIFY = "Notify";
  public static final String PING = "Ping";
  public static final String EDITQUERY = "EditQuery";
  public static final String NEWQUERY = "NewQuery";
  public static final String GETMETADATA = "GetMetadata";
  public static final String GETARCHIVEOPTIONS = "GetArchiveOptions";
  public static final String CALL = "Call";
  public static final String CALLSTART = "CallStart";
  public static final String CALLEND = "CallEnd";
  public static final String SUBMITJOB = "Submit";
  public static final String REQUEST = "Request";
  public static final String RESPONSE = "Response";
  public static final String LOGON = "Logon";
  public static final String LOGOFF = "Logoff";
  public static final String LOGONEXPIRED = "LogonExpired";
  public static final String FORCEDLOGOFF = "ForcedLogoff";
  public static final String SELECTTENANTS = "SelectTenants";
  public static final String NATIVEQUERY = "NativeQuery";
  public static final String RUN = "Run";
  public static final String RUNAT = "RunAt";
  public static final String CANCEL = "Cancel";
  public static final String WAIT = "Wait";
  public static final String RELEASE = "Release";
  public static final String BACKGROUND = "Background";
  public static final String CREATE = "Create";
  public static final String EDITANALYSIS = "EditAnalysis";
  public static final String COLLECTPARAMETER = "CollectParameter";
  public static final String VALIDATE = "Validate";
  public static final String GETPARAMETER = "GetParameter";
  public static final String REPORTQUERY = "ReportQuery";
  public static final String DRILLTHROUGH = "DrillThrough";
  public static final String FIRSTPAGE = "FirstPage";
  public static final String NEXTPAGE = "NextPage";
  public static final String PREVIOUSPAGE = "PreviousPage";
  public static final String LASTPAGE = "LastPage";
  public static final String CURRENTPAGE = "CurrentPage";
  public static final String SAVE = "Save";
  public static final String SAVEAS = "SaveAs";
  public static final String PRINT = "Print";
  public static final String EMAIL = "Email";
  public static final String REPORTADD = "ReportAdd";
  public static final String REPORTUPDATE = "ReportUpdate";
  public static final String RENDER = "Render";
  public static final String PROMPTFORWARD = "PromptForward";
  public static final String PROMPTBACK = "PromptBack";
  public static final String DRILLUPDOWN = "DrillUpDown";
  public static final String THRESHOLDVIOLATION = "ThresholdViolation";
  public static final String MIGRATIONADD = "MigrationAdd";
  public static final String MIGRATIONCREATE = "MigrationCreate";
  public static final String MIGRATIONVALIDATE = "MigrationValidate";
  public static final String MIGRATIONEXECUTE = "MigrationExecute";
  public static final String MIGRATIONUPDATE = "MigrationUpdate";
  public static final String MIGRATIONQUERY = "MigrationQuery";
  public static final String START = "Start";
  public static final String STOP = "Stop";
  public static final String CONNECT = "Connect";
  public static final String COMPLETE = "Complete";
  public static final String DETERMINE = "Determine";
  public static final String VERIFY = "Verify";
  public static final String DECORATE = "Decorate";
  public static final String REMOVE = "Remove";
  public static final String GENERATE = "Generate";
  public static final String FIXUP = "Fixup";
  public static final String TERMINATE = "Terminate";
  public static final String TRUSTED_CREDENTIAL = "Trusted Credential";
  public static final String LINEAGE = "Lineage";
  public static final String DELIVER = "Deliver";
  /**
   * Outcome strings; STATUS_SUCCESS and STATUS_ERR hold the same values as SUCCESS and FAILURE.
   */
  public static final String SUCCESS = "Success";
  public static final String FAILURE = "Failure";
  public static final String WARNING = "Warning";
  public static final String INFO = "Info";
  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_ERR = "Failure";
  public static final int LogAuditService = 50000;
  public static final int LogAuditSession = 40000;
  public static final int LogAuditRequest = 30000;
  public static final int LogAuditTrace = 20000;
  public static final int LogAuditDebug = 10000;
  private static final long serialVersionUID = -8979431039231304264L;
  /**
   * Initial StringBuilder capacity used by toString here and in LogAuditAccessIndication.
   */
  protected static final int MSG_RENDER_PREALLOC_SIZE = 512;

  /**
   * Unlike setLogData, the operation is stored without replacing line breaks; only null is mapped
   * to an empty string.
   */
  public void setOperation(String operation)
  {
    if (null == operation) {
      operation = "";
    }

    this.m_operation = operation;
  }

  public String getOperation() {
    return this.m_operation;
  }

  /**
   * Line breaks become spaces so the rendered tab-separated record stays on one line. No length
   * limit is applied here, because writeExternal splits long data into chunks.
   */
  public void setLogData(String data)
  {
    if (null == data) {
      data = "";
    }

    if (data.indexOf('\n') >= 0) {
      data = data.replaceAll("\n", " ");
    }

    if (data.indexOf('\r') >= 0) {
      data = data.replaceAll("\r", " ");
    }

    this.m_logData = data;
  }

  public String getLogData() {
    return this.m_logData;
  }

  /**
   * Empty strings ensure writeExternal never passes null to writeUTF.
   */
  public LogAuditIndication(String component, int buildnum) {
    super(component, buildnum);
    this.m_group = AUDIT;
    this.m_logData = "";
    this.m_operation = "";
  }

  public LogAuditIndication() {
    this("", 0);
  }

  public void writeExternal(ObjectOutput out)
  {
    try {
      out.writeUTF(this.m_operation);
      // The decision uses the encoded byte size because the writeUTF limit counts bytes, not
      // characters; a count of 1 tells readExternal to expect a single string.
      int logDataUTF8ByteSize = getUTF8ByteSize(this.m_logData);
      int logDataChunks;
      if (MAX_UTF_BUFFER_SIZE >= logDataUTF8ByteSize) {
        out.writeInt(1);
        out.writeUTF(this.m_logData);
      } else {
        // writeUTF is limited to 65535 bytes, so long data goes out in chunks
        logDataChunks = this.m_logData.length() / UNICODE_STREAM_MAGIC_NUMBER + 1;
        // The chunk count goes first so readExternal knows how many strings to read and join.
        out.writeInt(logDataChunks);

        // Chunks are cut every UNICODE_STREAM_MAGIC_NUMBER characters, plus one for the remainder.
        // With N as that size and a length of 2.5N, the count is 3: the loop writes [0,N) and
        // [N,2N), and the final write takes the last 0.5N. At an exact multiple such as 2N the
        // count is still 3 and the last chunk is empty, which readExternal reads and appends
        // without effect.
        int ii = 0;
        for (; ii < logDataChunks - 1; ii++) {
          out.writeUTF(this.m_logData.substring(ii * UNICODE_STREAM_MAGIC_NUMBER, (ii + 1) * UNICODE_STREAM_MAGIC_NUMBER));
        }

        out.writeUTF(this.m_logData.substring(ii * UNICODE_STREAM_MAGIC_NUMBER));
      }

      // Superclass data follows the log data, and readExternal reads it in the same position.
      super.writeExternal(out);
    }
    catch (Exception e) {
      // Failures are logged, not thrown, so the stream may end part-way through this record.
      LogIPFLog.warn("LogAuditIndication could not be sent to the log server.", e);
    }
  }

  public void readExternal(ObjectInput in)
  {
    try {
      this.m_operation = in.readUTF();
      // Count written by writeExternal: 1 means one string, any other value means that many chunks
      // to join in order.
      int logDataChunks = in.readInt();
      if (1 == logDataChunks) {
        this.m_logData = in.readUTF();
      } else {
        // Multi-chunk data exceeded MAX_UTF_BUFFER_SIZE bytes when written, so the builder starts
        // at that capacity.
        StringBuilder tmpLogData = new StringBuilder(MAX_UTF_BUFFER_SIZE);
        for (int ii = 0; ii < logDataChunks; ii++) {
          tmpLogData.append(in.readUTF());
        }
        this.m_logData = tmpLogData.toString();
      }

      super.readExternal(in);
    } catch (Exception e) {
      // On failure, fields read so far keep their new values and the superclass fields are left
      // unread.
      LogIPFLog.warn("Received a corrupted indication.", e);
    }
  }

  /**
   * Uses LogAuditRenderer, which appends the log data after the operation.
   */
  public String toString()
  {
    StringBuilder msg = new StringBuilder(MSG_RENDER_PREALLOC_SIZE);

    LogAuditRenderer.render(msg, this);

    return msg.toString();
  }
}
