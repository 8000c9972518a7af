// Stand-in for the access manager's signing session (not available on this machine).
package com.norbevia.accman.jcam.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SigningSession
{
  public byte[] hash(byte[] data) throws NoSuchAlgorithmException
  {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }
}
