/*
 * Answers a login module's JAAS name and password callbacks from a fixed name and password given
 * at construction, so the login runs without prompting anyone.
 */
package com.fensalor.security.auth.callback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A callback handler that answers the name and password callbacks of a
 * login module with a name and password known in advance.
 */
public class DefaultCallbackHandler implements CallbackHandler {

    private String name;
    /**
     * Stored as given; the same array is passed to every PasswordCallback.
     */
    private char[] password;

    public DefaultCallbackHandler(String name, char[] password) {
        this.name = name;
        this.password = password;
    }

    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback)callbacks[i]).setName(name);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback)callbacks[i]).setPassword(password);
            } else {
                // Callbacks are answered in order, so a callback of another kind stops the loop
                // after the earlier ones have already been filled in.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
}
