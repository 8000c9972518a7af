package com.norbevia.indications;

public class LogAuditRenderer
{
  /**
   * Appends the operation, tab-separated, after the base indication fields.
   */
  public static void render(StringBuilder msg, ILogAuditIndication ind)
  {
    LogIndicationRenderer.render(msg, ind);

    msg.append('\t').append(ind.getOperation());

    // access indications append their log data after their own fields
    if (!(ind instanceof ILogAuditAccessIndication))
      msg.append('\t').append(ind.getLogData());
  }
}
