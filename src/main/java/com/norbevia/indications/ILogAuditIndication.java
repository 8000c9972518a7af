/*
 * Indication contract adding an operation and settable free-form log data.
 */
package com.norbevia.indications;

public interface ILogAuditIndication extends ILogIndication
{
  public String getOperation();

  public void setLogData(String data);

  public String getLogData();
}
