// Stand-in for the core component library's exception type (not available on this machine).
package com.norbevia.ccl4j.exceptions;

public class CCLIllegalArgumentException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CCLIllegalArgumentException(String message)
  {
    super(message);
  }
}
