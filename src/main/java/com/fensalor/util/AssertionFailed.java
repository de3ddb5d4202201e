package com.fensalor.util;

/**
 * A class for all assertion failure exceptions.
 */
public class AssertionFailed
  extends Error
{
  /**
   * Both constructors print the stack trace on creation, even if it is later caught.
   */
  public AssertionFailed()
  {
    printStackTrace();
  }

  public AssertionFailed(String msg)
  {
    super(msg);
    printStackTrace();
  }
}
