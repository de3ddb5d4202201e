/*
 * Adds FATAL (1100), ERROR (950), NOTICE (850) and DEBUG (600) to the standard level scale, so for
 * example ERROR falls between WARNING (900) and SEVERE (1000); their names are localized through
 * one bundle.
 */
package com.fensalor.logging;

import java.util.logging.Level;

public class Level2 extends Level {
    private static final String defaultBundle = "com.fensalor.logging.LocalStrings";

    public static final Level FATAL = new Level2("FATAL",1100,defaultBundle);
    public static final Level ERROR = new Level2("ERROR",950,defaultBundle);
    public static final Level NOTICE = new Level2("NOTICE", 850,defaultBundle);
    public static final Level DEBUG = new Level2("DEBUG", 600,defaultBundle);

    protected Level2(String name, int value) {
        super(name,value,null);
    }

    protected Level2(String name, int value, String resourceBundleName) {
        super(name,value,resourceBundleName);
    }
}
