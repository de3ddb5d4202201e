package com.fensalor.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized messages of one package, read from the bundle
 * <code>&lt;package&gt;.LocalStrings</code>.
 */
public class StringManager {

    private static final Map<String, StringManager> managers = new HashMap<String, StringManager>();

    private final String packageName;
    private ResourceBundle bundle;

    private StringManager(String packageName) {
        this.packageName = packageName;
        try {
            this.bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
        } catch (MissingResourceException ex) {
            this.bundle = null;
        }
    }

    /**
     * Returns the manager of the calling class's package.
     */
    public static StringManager getManager() {
        String caller = new Throwable().getStackTrace()[1].getClassName();
        int dot = caller.lastIndexOf('.');
        return getManager(dot < 0 ? "" : caller.substring(0, dot));
    }

    public static synchronized StringManager getManager(String packageName) {
        StringManager sm = managers.get(packageName);
        if (sm == null) {
            sm = new StringManager(packageName);
            managers.put(packageName, sm);
        }
        return sm;
    }

    /**
     * Returns the message of the given key, with the arguments put in by
     * <code>MessageFormat</code>. A key that the bundle lacks is returned
     * as it is, followed by its arguments.
     */
    public String get(String key, Object... args) {
        String text = null;
        if (bundle != null) {
            try {
                text = bundle.getString(key);
            } catch (MissingResourceException ex) {
                text = null;
            }
        }
        if (text == null) {
            StringBuilder buf = new StringBuilder(key);
            for (Object arg : args) {
                buf.append(' ').append(arg);
            }
            return buf.toString();
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public String toString() {
        return "StringManager[" + packageName + "]";
    }
}
