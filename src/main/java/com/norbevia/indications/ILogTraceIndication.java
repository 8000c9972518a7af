/*
 * Trace indication contract: settable message, plus object, action text and requester.
 */
package com.norbevia.indications;

public interface ILogTraceIndication extends ILogIndication
{
  public void setMessage(String msg);

  public String getMessage();

  public String getObject();

  public String getActionString();

  public String getRequester();
}
