/*
 * Writes diagnostic output to standard error only when the ssl.debug system property was set when
 * this class loaded. The flag is read once, inside a privileged action, and is true only for the
 * value "true", ignoring case.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.security.AccessController;

import sun.security.action.GetBooleanAction;

final
class Debug {

    static final boolean debugging =
        AccessController.doPrivileged(new GetBooleanAction("ssl.debug"));

    static final void println(final String message) {
        if(debugging) {
            System.err.println(message);
        }
    }

    static final void println(final String message, final byte[] bytes) {
        if(debugging) {
            // Holding the System.err lock keeps the label, hex dump and line break together
            // against other threads that lock System.err.
            synchronized (System.err) {
                System.err.print(message);
                System.err.print(Hex.toHexString(bytes));
                System.err.println();
            }
        }
    }

    static final void dumpException(final Throwable e)   {
        if(debugging) {
            e.printStackTrace();
        }
    }
}
