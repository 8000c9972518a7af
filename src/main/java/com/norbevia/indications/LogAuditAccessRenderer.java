/*
 * Renders an access indication as tab-separated text: base audit fields first, then object type,
 * path, status, error message and finally log data.
 */
package com.norbevia.indications;

public class LogAuditAccessRenderer extends LogAuditRenderer
{
  private LogAuditAccessRenderer()
  {
  }

  public static void render(StringBuilder msg, ILogAuditAccessIndication ind)
  {
    LogAuditRenderer.render(msg, ind);

    msg.append('\t').append(ind.getObjectType());
    msg.append('\t').append(ind.getObjectPath());
    msg.append('\t').append(ind.getStatus());
    msg.append('\t').append(ind.getErrorMessage());

    msg.append('\t').append(ind.getLogData());
  }
}
