package com.norbevia.indications;

import java.io.Externalizable;

/**
 * Common contract of all indications. Indications travel to the log server through an
 * ObjectOutputStream, so they are Externalizable.
 */
public interface ILogIndication extends Externalizable
{
  public String getIPAddrStr();

  public int getPort();

  public int getProcID();

  public void setTime();

  public long getTime();

  public boolean isTimeStampedControlledByIPF();

  public void setTimeStampedControlledByIPF(boolean bIpfHasControl);

  public void setLoggerName(String lName);

  public String getLoggerName();

  public String getRenderedSessionID();

  public String getRequestID();

  public String getSubRequestID();

  public String getStepID();

  public String getThreadID();

  public String getComponentID();

  public int getBuildNumber();

  public short getTimeZoneOffset();

  public void setLevel(int level);

  public int getLevel();
}
