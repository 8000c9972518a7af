package com.norbevia.indications;

/**
 * Build number of this library, stamped on the indications it creates itself.
 */
public class Version
{
  private static final int MAJOR_BUILD = 1;

  public static int getMajorBuild()
  {
    return MAJOR_BUILD;
  }
}
