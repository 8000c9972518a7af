/*
 * Performance indication contract: a resource counter set, class, method, sequence and execution
 * ids, a status and settable log data.
 */
package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

public interface ILogPerfIndication extends ILogIndication
{
  public CCLResourceCounterSet getCCLRCS();

  public void setLogData(String lgdata);

  public String getLogData();

  public String getClassId();

  public String getMethodId();

  public String getSequenceId();

  public String getExecutionId();

  public String getStatus();
}
