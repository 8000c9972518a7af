package com.norbevia.indications;

/**
 * A trace indication that carries a named value. Callers implement it; LogValueTraceRenderer
 * renders it.
 */
public interface ILogValueTraceIndication extends ILogTraceIndication
{
  public String getName();

  public String getValue();
}
