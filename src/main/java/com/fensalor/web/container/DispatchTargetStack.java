/*
 * Remembers the two most recent dispatch targets and whether each was a named dispatch; getters
 * report the earlier one.
 */
package com.fensalor.web.container;

import java.io.Serializable;

public class DispatchTargetStack implements Serializable {
  private String[] targets = new String[2];
  private boolean[] namedDispatch = new boolean[2];

  /**
   * Each push shifts the newer slot into the older slot and discards the older value.
   */
  void pushDispatchTarget(String pathInfo, boolean isNamed) {
    targets[0] = targets[1];
    targets[1] = pathInfo;
    namedDispatch[0] = namedDispatch[1];
    namedDispatch[1] = isNamed;
  }

  public String getLastDispatchTarget() {
    return targets[0];
  }

  public boolean isLastNamedDispatch() {
    return namedDispatch[0];
  }
}
