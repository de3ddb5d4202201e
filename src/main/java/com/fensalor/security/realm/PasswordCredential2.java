/*
 * Holds a user name with a private copy of a password that can be wiped. The constructor and
 * getPassword both clone the array, so neither the caller's array nor a returned one shares
 * storage with the stored one. destroy overwrites the characters and drops the array, after which
 * isDestroyed reports true and getPassword returns null.
 */
package com.fensalor.security.realm;

import java.io.Serializable;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class PasswordCredential2 implements Destroyable,Serializable {

    private String username;
    private char[]   password;

    public PasswordCredential2(String username,char[] password) {
        this.username = username;
        this.password = password.clone();
    }

    public String getUserName() {
      return username;
    }

    public char[] getPassword() {
      return (password == null) ? null : password.clone();
    }

    public void destroy() throws DestroyFailedException {
      Arrays.fill(password,' ');
      password = null;
    }
    
    public boolean isDestroyed() {
      return password == null;
    }

    public boolean equals(Object obj) {
      if (obj instanceof PasswordCredential2) {
        PasswordCredential2 that = (PasswordCredential2) obj;
        return (username.equals(that.username) && Arrays.equals(password,that.password));
      }
      else {
        return false;
      }
    }

    /**
     * Adds each character code to the name's hash, so equal credentials, which need equal arrays,
     * get equal codes.
     */
    public int hashCode() {
      int code = username.hashCode();
      if (password != null) for (int i = 0; i < password.length; i++) code += password[i];
      return code;
    }
}
