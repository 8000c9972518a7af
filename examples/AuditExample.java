import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTypedLogger;

/**
 * Initializes logging with the default client settings, logs one audit indication and stops.
 * The line lands in ../logs/cogaudit_log4j2_default.log of the install directory.
 */
public class AuditExample
{
  public static void main(String[] args)
  {
    LogIPFControl.initialize();

    LogAuditIndication ind = new LogAuditIndication("EXAMPLE", 1);
    ind.setLevel(LogAuditIndication.LogAuditService);
    ind.setOperation(LogAuditIndication.LOGON);
    ind.setSessionID("session-1");
    ind.setLogData("user=alice");
    LogTypedLogger.getInstance("Audit", LogAuditIndication.class).log(ind);
    System.out.println("Logged: " + ind);

    LogIPFControl.stop();
  }
}
