/*
 * Extends the audit indication with four access fields (object type, object path, status and error
 * message), which are written to and read from an object stream and appear in its text form. Each
 * setter turns null into an empty string and passes the value through checkUTFDataFormatException
 * before storing it, so the fields are never null. writeExternal and readExternal handle these
 * four fields first and then hand the stream to the superclass, so the two must keep the same
 * order. toString builds a tab-separated line through LogAuditAccessRenderer.
 */
package com.norbevia.indications;

import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LogAuditAccessIndication extends LogAuditIndication
  implements ILogAuditAccessIndication
{
  /**
   * Fields start as empty strings rather than null, so writeExternal can pass them to writeUTF,
   * which throws on null, even if no setter was called.
   */
  protected String m_objectType = "";

  protected String m_objectPath = "";

  protected String m_status = "";

  protected String m_errorMessage = "";
  /**
   * Object type names that callers can pass to setObjectType; the setter takes any string, so
   * values outside this list are accepted too.
   */
  public static final String URL = "URL";
  public static final String ACCOUNT = "Account";
  public static final String BATCHREPORTSERVICE = "BatchReportService";
  public static final String CAPABILITIES = "Capabilities";
  public static final String CONFIGURATIONFOLDER = "ConfigurationFolder";
  public static final String CONTACT = "Contact";
  public static final String CONTENTMANAGERSERVICE = "ContentManagerService";
  public static final String CREDENTIAL = "Credential";
  public static final String DATASOURCE = "DataSource";
  public static final String DATASOURCECONNECTION = "DataSourceConnection";
  public static final String DATASOURCESIGNON = "DataSourceSignon";
  public static final String DEPLOYMENTRECORD = "DeploymentRecord";
  public static final String DISPATCHER = "Dispatcher";
  public static final String DISTRIBUTIONLIST = "DistributionList";
  public static final String EXPORTDEPLOYMENT = "ExportDeployment";
  public static final String EXPORTDEPLOYMENTFOLDER = "ExportDeploymentFolder";
  public static final String FOLDER = "Folder";
  public static final String GROUP = "Group";
  public static final String IMPORTDEPLOYMENT = "ImportDeployment";
  public static final String IMPORTDEPLOYMENTFOLDER = "ImportDeploymentFolder";
  public static final String JOBDEFINITION = "JobDefinition";
  public static final String JOBSERVICE = "JobService";
  public static final String JOBSTEPDEFINITION = "JobStepDefinition";
  public static final String LOGSERVICE = "LogService";
  public static final String AUDITDATABASECONNECTION = "AuditDatabaseConnection";
  public static final String MOBILE = "Mobile";
  public static final String NAMESPACEFOLDER = "NameSpaceFolder";
  public static final String NAMESPACE = "NameSpace";
  public static final String OUTPUT = "Output";
  public static final String PACKAGE = "Package";
  public static final String PRESENTATIONSERVICE = "PresentationService";
  public static final String QUERY = "Query";
  public static final String REPORT = "Report";
  public static final String REPORTSERVICE = "ReportService";
  public static final String REPORTVIEW = "ReportView";
  public static final String ROLE = "Role";
  public static final String RUNHISTORY = "RunHistory";
  public static final String SCHEDULE = "Schedule";
  public static final String SECUREDFEATURE = "SecureFeature";
  public static final String SECUREDFUNCTION = "SecureFunction";
  public static final String SESSION = "Session";
  public static final String SHORTCUT = "Shortcut";
  public static final String FUNCTION = "Function";
  public static final String MESSAGE = "Message";
  public static final String SCHEMA = "Schema";
  public static final String MODEL = "Model";
  public static final String SCHEDULEANDDELIVERYSERVICE = "ScheduleAndDeliveryService";
  public static final String AGENTSERVICE = "AgentService";
  public static final String AGENTSTUDIO = "AgentStudio";
  public static final String DELIVERYSERVICE = "DeliveryService";
  public static final String EVENTSEVERICE = "EventService";
  public static final String MONITORSERVICE = "MonitorService";
  public static final String AGENTDEFINITION = "AgentDefinition";
  public static final String AGENTDEFINITIONVIEW = "AgentDefinitionView";
  public static final String AGENTOUTPUTHOTLIST = "AgentOutputHotlist";
  public static final String AGENTTASKDEFINITION = "AgentTaskDefinition";
  public static final String MEMO = "Memo";
  public static final String STOREDPROCEDURETASK = "StoredProcedureTask";
  public static final String WEBSERVICETASK = "WebServiceTask";
  public static final String HEADLINETASK = "HeadlineTask";
  public static final String ANALYSIS = "Analysis";
  public static final String POWERPLAYREPORT = "PowerplayReport";
  public static final String WORKSPACE = "Workspace";
  public static final String WORKSPACEWIDGET = "WorkspaceWidget";
  public static final String METADATA = "MetaData";
  public static final String QUERYFRAMEWORK = "QueryFramework";
  public static final String DRILLPATH = "DrillPath";
  public static final String THRESHOLD_MANAGER = "Threshold_Manager";
  public static final String MIS = "MIS";
  public static final String MIGS7 = "MIGS7";
  public static final String MIGS7SERVICE = "MIGS7Service";
  public static final String MIGRATIONTASK = "MigrationTask";
  public static final String DEPLOYMENT = "Deployment";
  public static final String SECURITYMAPPING = "SecurityMapping";
  public static final String CUBEMAPPING = "CubeMapping";
  public static final String POWERPLAY8REPORT = "Powerplay8Report";
  public static final String POWERPLAY8REPORTVIEW = "Powerplay8ReportView";
  public static final String POWERPLAYSERVICE = "PowerplayService";
  public static final String POWERPLAY8CUBEDATA = "Powerplay8CubeData";
  public static final String HUMANTASKSERVICETASK = "HumanTaskServiceTask";
  public static final String ANNOTATION = "Annotation";
  public static final String LINEAGE = "Lineage";
  public static final String ARCHIVEDDOCUMENT = "ARCHIVED_DOCUMENT";
  public static final String EXPLORATION = "Exploration";
  public static final String QUERYSERVICE = "QueryService";
  private static final long serialVersionUID = -6935344198645601454L;

  public void setObjectType(String objectType)
  {
    if (null == objectType) {
      objectType = "";
    }

    this.m_objectType = checkUTFDataFormatException(objectType, "ObjectType");
  }

  public String getObjectType() {
    return this.m_objectType;
  }

  public void setObjectPath(String path)
  {
    if (null == path) {
      path = "";
    }

    this.m_objectPath = checkUTFDataFormatException(path, "ObjectPath");
  }

  public String getObjectPath() {
    return this.m_objectPath;
  }

  public void setStatus(String status)
  {
    // Each of the four fields passes through checkUTFDataFormatException, so writeUTF never gets
    // a value over its limit.
    if (null == status)
      this.m_status = "";
    else
      this.m_status = checkUTFDataFormatException(status, "Status");
  }

  public String getStatus() {
    return this.m_status;
  }

  /**
   * Line breaks are replaced with spaces because the renderer joins fields with tabs into a single
   * line, and a raw newline in the message would split that line in two.
   */
  public void setErrorMessage(String msg) {
    if (null == msg) {
      msg = "";
    }

    if (msg.indexOf('\n') >= 0) {
      msg = msg.replaceAll("\n", " ");
    }

    // Carriage returns are handled after newlines, so a CRLF pair becomes two spaces:
    // "Timeout\r\nretry" first turns into "Timeout\r retry" and then into "Timeout  retry".
    if (msg.indexOf('\r') >= 0) {
      msg = msg.replaceAll("\r", " ");
    }

    this.m_errorMessage = checkUTFDataFormatException(msg, "ErrorMessage");
  }

  public String getErrorMessage() {
    return this.m_errorMessage;
  }

  /**
   * Passes component and build number to the audit superclass, which puts the indication in the
   * AUDIT group and sets operation and log data to empty strings.
   */
  public LogAuditAccessIndication(String component, int buildnum) {
    super(component, buildnum);
  }

  /**
   * The no-argument form uses an empty component and build number 0, giving an instance that
   * readExternal can then fill in.
   */
  public LogAuditAccessIndication() {
    this("", 0);
  }

  /**
   * Writes the four access fields before the superclass data, and readExternal reads them in this
   * same order, so adding or moving a field means changing both methods. Any exception, including
   * an I/O failure part-way through, is caught and logged as a warning, so callers see no
   * exception and the stream may hold a partial record.
   */
  public void writeExternal(ObjectOutput out)
  {
    try {
      out.writeUTF(this.m_objectType);
      out.writeUTF(this.m_objectPath);
      out.writeUTF(this.m_status);
      out.writeUTF(this.m_errorMessage);

      super.writeExternal(out);
    }
    catch (Exception e) {
      LogIPFLog.warn("Indication could not be sent to the log server.", e);
    }
  }

  /**
   * Reads the fields back in the order writeExternal wrote them. If reading fails, the warning is
   * logged without the exception, fields read before the failure keep their new values and the
   * rest keep their old ones.
   */
  public void readExternal(ObjectInput in)
  {
    try {
      this.m_objectType = in.readUTF();
      this.m_objectPath = in.readUTF();
      this.m_status = in.readUTF();
      this.m_errorMessage = in.readUTF();

      super.readExternal(in);
    } catch (Exception e) {
      LogIPFLog.warn("Received a corrupted indication.");
    }
  }

  /**
   * Starts the builder at MSG_RENDER_PREALLOC_SIZE characters (512) to reduce regrowth while the
   * renderer appends.
   */
  public String toString()
  {
    StringBuilder msg = new StringBuilder(MSG_RENDER_PREALLOC_SIZE);

    LogAuditAccessRenderer.render(msg, this);

    return msg.toString();
  }
}
