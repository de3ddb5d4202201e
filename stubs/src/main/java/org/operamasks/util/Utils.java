/*
 * Stand-in for a utility class of the outside JSF runtime (org.operamasks.util, which can't be
 * had): only findClass, which web/faces calls.
 */
package org.operamasks.util;

public class Utils {

    public static Class<?> findClass(String name, ClassLoader loader)
            throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }
}
