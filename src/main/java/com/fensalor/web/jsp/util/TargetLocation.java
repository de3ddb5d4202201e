package com.fensalor.web.jsp.util;

/**
 * Represents the mapping from a (line number in a) source file to (a line
 * range in) a class file
 */
public class TargetLocation {

    /**
     * Stored as given. The source getters read from it directly.
     */
    private Location source;
    /**
     * Null until setInnerClass is called.
     */
    private String innerClass;
    /**
     * startLine and endLine bound the class-file lines for this source location. They are equal
     * for a single-line mapping.
     */
    private int startLine;
    private int endLine;

    /**
     * Constructs an instance with the given source location and end line number
     * in the class file. The start line number in the class file initially is
     * the same as the end line number.
     *
     * @param source Source location
     * @param endLine End line number in the class file
     */
    public TargetLocation(Location source, int endLine) {
        this.source = source;
        this.startLine = endLine;
        this.endLine = endLine;
    }

    /**
     * Constructs an instance with the given source location, start line number,
     * and end line number in the class file.
     *
     * @param source Source location
     * @param startLine Start line number in the class file
     * @param endLine End line number in the class file
     */
    public TargetLocation(Location source, int startLine, int endLine) {
        this.source = source;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    /**
     * Returns the name of the source file
     *
     * @return Source file name
     */
    public String getSourceFile() {
        return source.getFile();
    }

    /**
     * Returns the line number in the source file.
     *
     * @return Line number in the source file.
     */
    public int getSourceLine() {
        return source.getLine();
    }

    /**
     * Returns the name of the inner class
     *
     * @return Inner class name
     */
    public String getInnerClass() {
        return innerClass;
    }

    /**
     * Sets the name of the inner class
     */
    public void setInnerClass(String innerClass) {
        this.innerClass = innerClass;
    }

    /**
     * Returns the start line number in the class file
     *
     * @return Start line number in the class file
     */
    public int getTargetStartLine() {
        return startLine;
    }

    /**
     * Sets the start line number in the class file
     */
    public void setTargetStartLine(int startLine) {
        // Start and end are set independently. Neither setter checks them against the other.
        this.startLine = startLine;
    }

    /**
     * Returns the end line number in the class file
     *
     * @return End line number in the class file
     */
    public int getTargetEndLine() {
        return endLine;
    }

    /**
     * Sets the end line number in the class file
     */
    public void setTargetEndLine(int endLine) {
        this.endLine = endLine;
    }
}
