package com.fensalor.util;

public class Assert
{

  // If true, assertion checking is enabled
  public static final boolean desiredAssertionStatus;

  static {
    // With this false, both methods do nothing, but callers still evaluate the condition argument.
    desiredAssertionStatus = false;
  }

  /**
   * Raise an AssertionFailed if the specified boolean condition is false.
   */
  public static final void that(boolean cond) {
    if (desiredAssertionStatus && !cond)
      throw new AssertionFailed();
  }

  /**
   * Raise an AssertionFailed if the specified condition is <code>
   * false</code>. The diagnostic <code>msg</code> is included with the
   * AssertionFailed.
   */
  public static final void that(String msg, boolean cond) {
    if (desiredAssertionStatus && !cond)
      throw new AssertionFailed(msg);
  }
}
