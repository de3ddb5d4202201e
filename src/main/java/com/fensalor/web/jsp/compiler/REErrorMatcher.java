/*
 * Recognizes compiler error lines with a regular expression and pulls out the file name, line
 * number and message, using configurable group indices. The result is returned as a three-element
 * array in the fixed order file, line, message, whatever group order the expression uses.
 */
package com.fensalor.web.jsp.compiler;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REErrorMatcher implements ErrorMatcher {
    private Pattern pattern;
    /**
     * Group indices into the pattern for the file, line and error parts.
     */
    private int fileSub;
    private int lineSub;
    private int errorSub;

    private final static int NUM_SUBS = 3;

    public REErrorMatcher(String re) {
        // 1st subexpr: file name, 2nd: line number, 3rd: error message
        this(re, 1, 2, 3);
    }

    public REErrorMatcher(String re, int file, int line, int error) {
        this.pattern = Pattern.compile(re);
        this.fileSub = file;
        this.lineSub = line;
        this.errorSub = error;
    }

    public String[] getMatch(String line) {
        // On Windows a leading drive prefix such as "C:" is removed before matching, so
        // "C:\src\A.java:3: x" is matched as "\src\A.java:3: x".
        if (File.separatorChar == '\\' && line.length() > 2) {
            char c = line.charAt(0);
            if ((c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                    && line.charAt(1) == ':') {
                line = line.substring(2);
            }
        }
        Matcher matcher = pattern.matcher(line);
        // The whole line must match the expression, not just a part of it; any other line returns
        // null.
        if (matcher.matches()) {
            // The expression must define exactly three groups, though this is checked only when
            // assertions are enabled.
            assert(matcher.groupCount() == NUM_SUBS);
            String[] parts = new String[NUM_SUBS];
            parts[0] = matcher.group(fileSub);
            parts[1] = matcher.group(lineSub);
            parts[2] = matcher.group(errorSub);
            return parts;
        }
        return null;
    }
}
