package com.fensalor.web.jsp.compiler;

/**
 * Picks the file, the line and the message out of one line of compiler output.
 */
public interface ErrorMatcher {

    /**
     * Returns {file, line, message}, or null when the line is no error line.
     */
    String[] getMatch(String line);
}
