/*
 * Carries a user name and password as connector request info, compared by value so requests with
 * the same credentials match.
 */
package com.fensalor.jdbc.adapter;

import javax.resource.spi.ConnectionRequestInfo;

/** Implements ConnectionRequestInfo.
  *
  */

public class SecurityInfo implements ConnectionRequestInfo {

  private final String username;
  private final String password;

  public SecurityInfo(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUserName() {
    return username;
  }

  public String getPassword() {
    return password;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Null-safe on both fields: two infos with null passwords and the same user name are equal.
    if (this == obj) return true;
    if (!(obj instanceof SecurityInfo)) return false;
    SecurityInfo that = (SecurityInfo)obj;
    return isEqual(this.username, that.username)
        && isEqual(this.password, that.password);
  }

  public static boolean isEqual(Object obj1, Object obj2) {
    if (obj1 == null)
      return obj2 == null;
    else
      return obj1.equals(obj2);
  }

  @Override
  public int hashCode() {
    // Sums the field hashes, with null adding 0, so equal infos get equal hashes.
    int h = 0;
    if (username != null)
      h += username.hashCode();
    if (password != null)
      h += password.hashCode();
    return h;
  }
}
