/*
 * Holds a user name with a private copy of a password, for storage in a subject's credentials. The
 * password is copied on the way in and on the way out. `destroy` blanks the array and drops it.
 * Equality compares the name and the password contents.
 */
package com.fensalor.security.auth.login;

import java.io.Serializable;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class PasswordCredential implements Destroyable, Serializable {

    private String username;
    private char[] password;

    public PasswordCredential(String username, char[] password) {
        this.username = username;
        // The copy means later changes to the caller's array don't affect this credential; a null
        // password throws here.
        this.password = password.clone();
    }

    public String getUserName() {
        return username;
    }

    public char[] getPassword() {
        // After `destroy` this returns null instead of a copy.
        return (password == null) ? null : password.clone();
    }

    public void destroy() throws DestroyFailedException {
        Arrays.fill(password, ' ');
        password = null;
    }

    public boolean isDestroyed() {
        return (password == null);
    }

    public boolean equals(Object another) {
        if (another instanceof PasswordCredential) {
            PasswordCredential that = (PasswordCredential) another;
            // Two destroyed credentials with the same name are equal, since `Arrays.equals` treats
            // two null arrays as equal.
            return (username.equals(that.username)
                    && Arrays.equals(password, that.password));
        }

        return false;
    }

    public int hashCode() {
        // Adds the character codes to the name's hash, so equal credentials hash alike; "ab" and
        // "ba" give the same sum, 97+98.
        int hash = username.hashCode();

        if (password != null) {
            for (int i = 0; i < password.length; i++)
                hash += password[i];
        }

        return hash;
    }
}
