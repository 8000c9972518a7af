/*
 * Audit indication contract that also names the accessed object, its status and error.
 */
package com.norbevia.indications;

public interface ILogAuditAccessIndication extends ILogAuditIndication
{
  public String getObjectType();

  public String getObjectPath();

  public String getStatus();

  public String getErrorMessage();
}
