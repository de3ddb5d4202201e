/*
 * Compiles the generated Java source for a JSP page through the context's JavaCompiler, and when
 * that fails, turns each line of compiler output into a logged error that points back at the JSP
 * source line. After a successful compile it can write SMAP line-mapping data into the main and
 * inner class files, using a node scanner that collects each node's target ranges. It can also
 * write the page's template text to a .dat file. The node list built in the constructor is
 * searched when mapping Java line numbers back to JSP lines.
 */
package com.fensalor.web.jsp.compiler;

import com.fensalor.util.Utils;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.runtime.JspRuntime;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.tree.NodeListCreator;
import com.fensalor.web.jsp.tree.Scanner;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.jsp.util.TargetLocation;
import com.fensalor.web.resources.Resources;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compiles the Java source generated for a JSP page, maps compiler errors
 * back to JSP locations and writes the SMAP and template data files.
 */
public class JspCompiler {
    private JspCompilationContext context;
    private Node.Root root;
    private List<Node> nodeList;

    /**
     * Creates a compiler for the given compilation context.
     */
    public static JspCompiler getJspCompiler(JspCompilationContext context) {
        return new JspCompiler(context);
    }

    private JspCompiler(JspCompilationContext context) {
        this.context = context;
        this.root = context.getTree();
        // Flattened once here so that findSourceLocation can walk every node for each error line
        // without traversing the tree again.
        this.nodeList = NodeListCreator.makeNodeList(root);
    }

    public void compile() throws IOException {
        // Compile the generated Java source code.
        File file = context.getFile(".java");
        assert file.exists() && file.isFile();
        // Unless this ends up true, the .java source is deleted in the finally block on every
        // outcome, including a failed compile.
        boolean keepGenerated = context.keepGenerated();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JavaCompiler javaCompiler = context.getJavaCompiler();
            // Placeholder keys with their values for the compiler; the class path is URL-decoded
            // first so that escaped characters such as %20 become real path characters.
            Map map = Utils.newMap();
            map.put("%classpath%", URLDecoder.decode(context.getClassPath(), "UTF-8"));
            map.put("%outputdir%", context.getOutputDir().getAbsolutePath());
            map.put("%encoding%", "ASCII");
            map.put("%source%", file.getAbsolutePath());
            map.put("%target%", context.getClassName());
            javaCompiler.setContext(context);
            // On failure the compiler's output has been captured in out, and it is the only input
            // used for error mapping.
            if (!javaCompiler.compile(map, out)) {
                String errorMsg = out.toString();
                ErrorMatcher errorMatcher = javaCompiler.getErrorMatcher();
                if (errorMatcher != null) {
                    // Each output line is logged here before the ParseException is thrown, so the
                    // exception can carry all logged messages.
                    parseCompilerError(errorMsg, errorMatcher);
                }
                throw new ParseException(Resources._T("ERR_COMPILE_ERROR"),
                    context.getLog().getLoggedMessages());
            }
        } catch (IOException ex) {
            // Only an IOException widens keeping to the keep-on-error setting; the source is still
            // deleted in the finally block unless one of the two flags is set.
            keepGenerated = keepGenerated || context.keepOnError();
            throw ex;
        } finally {
            if (!keepGenerated) {
                file.delete();
            }
        }

        // SMAP data goes into .class files, so this step needs a successful compile and runs only
        // after it.
        if (context.isUseSourceLineNumber()) {
            createSourceDebugExtension();
        }

        if (context.useDataFile()) {
            // Create the .dat file for this JSP file.
            CharBuffer cb = context.getTemplateText();
            File datFile = context.getFile(".dat");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(datFile));
            try {
                // The template text is written with its explicit length, so only the first
                // cb.length() characters of the buffer's value are saved.
                JspRuntime.writeUTF(out, cb.getValue(), cb.length());
            } finally {
                out.close();
            }
        }
    }

    /**
     * Splits the compiler output into lines and logs every line as a raw error. Lines the matcher
     * recognizes and that map to a JSP node are rewritten as "message (File.java:line)" with a JSP
     * location; all other lines are logged unchanged with a null location.
     */
    private void parseCompilerError(String errorMsg, ErrorMatcher errorMatcher) {
        // The generated class's relative source path, for example a.b.Page becomes a/b/Page.java
        // on a '/' separator, used to shorten absolute paths in messages.
        String expectedJavaFile = context.getClassName().replace('.', File.separatorChar) + ".java";
        int startPos = 0, total = errorMsg.length();
        Log log = context.getLog();

        while (startPos < total) {
            int pos = startPos;
            boolean foundNewline = false;
            char ch = 0;
            for (; pos < total; pos++) {
                ch = errorMsg.charAt(pos);
                if (ch == '\n' || ch == '\r') {
                    foundNewline = true;
                    break;
                }
            }

            String line = errorMsg.substring(startPos, pos);
            startPos = pos;
            // Steps past the line break; a "\r\n" pair counts as one break, so "A\r\nB" yields the
            // lines "A" and "B" with no empty line in between.
            if (foundNewline) {
                startPos++;
                if (ch == '\r' && startPos < total && errorMsg.charAt(startPos) == '\n') {
                    startPos++;
                }
            }

            Location loc = null;
            String parts[] = errorMatcher.getMatch(line);
            if (parts != null) {
                String javaFile = parts[0];   // name of the errorneous Java file
                // Throws NumberFormatException if the matcher's line group holds anything other
                // than digits.
                int javaPos = Integer.parseInt(parts[1]);  // the line number of the error
                String errMsg = parts[2];    // the error
                loc = findSourceLocation(javaPos);
                if (loc != null) {
                    // Normalize separators so the file name can be compared and shortened.
                    javaFile = javaFile.replace('/', File.separatorChar);
                    // A path ending in the expected relative path is cut down to it; any other
                    // path is cut to its bare file name after the last separator.
                    if (javaFile.endsWith(expectedJavaFile)) {
                        javaFile = expectedJavaFile;
                    } else {
                        int idx = javaFile.lastIndexOf(File.separatorChar);
                        javaFile = javaFile.substring(idx + 1);
                    }
                    line = errMsg + " (" + javaFile + ":" + javaPos + ")";
                }
            }
            log.rawError(loc, line);
        }
    }

    // Java line number -> jsp source location
    private Location findSourceLocation(int javaPos) {
        Iterator<Node> node = nodeList.iterator();
        int matchSize = Integer.MAX_VALUE;
        Node matchNode = null;
        TargetLocation matchLoc = null;

        while (node.hasNext()) {
            Node curNode = node.next();
            List<TargetLocation> targets = curNode.getTargetLocations();
            Iterator<TargetLocation> it = targets.iterator();
            while (it.hasNext()) {
                TargetLocation loc = it.next();
                int targetStartLine = loc.getTargetStartLine();
                int targetEndLine = loc.getTargetEndLine();
                if (javaPos >= targetStartLine && javaPos < targetEndLine) {
                    // Prefer the smallest range containing the line.
                    int sz = targetEndLine - targetStartLine;
                    // The strict comparison keeps the first match among ranges of equal size. For
                    // javaPos 12, ranges 10-20 (size 10) and 11-14 (size 3) both contain it, and
                    // 11-14 wins.
                    if (sz < matchSize) {
                        matchSize = sz;
                        matchNode = curNode;
                        matchLoc = loc;
                    }
                }
            }
        }

        if (matchNode != null) {
            // For these node types the offset within the node is added to the
            // source line; for all others the starting line of the block is used.
            int type = matchNode.getType();
            int jspLineNumber = 0;
            if (type == Node.SCRIPTLET || type == Node.EXPRESSION || type == Node.DECLARATION) {
                jspLineNumber = matchLoc.getSourceLine() + (javaPos - matchLoc.getTargetStartLine());
            } else {
                // Inexact; it's the starting line of the block.
                jspLineNumber = matchLoc.getSourceLine();
            }
            return new Location(matchLoc.getSourceFile(), jspLineNumber);
        }

        return null;
    }

    /**
     * Writes one SMAP with default stratum JSP into the main class file, then writes the same SMAP
     * into each inner class file with that inner class's name.
     */
    private void createSourceDebugExtension() throws IOException {
        File javaFile = context.getFile(".java");
        File classFile = context.getFile(".class");
        SmapVisitor smapVisitor = new SmapVisitor();
        smapVisitor.scan(root);
        Smap smap = smapVisitor.getSmap();
        smap.setOutputFileName(javaFile.getName());
        smap.setDefaultStratum("JSP");
        smap.writeSmap(classFile, null);
        Iterator<String> cit = context.getInnerClasses().iterator();
        while (cit.hasNext()) {
            String className = cit.next();
            smap.writeSmap(context.getFile("$" + className + ".class"), className);
        }
    }

    /**
     * Collects SMAP line entries while scanning the tree. The listed structural node types add
     * nothing, the three script types map their script text, and every node that reaches visitNode
     * adds one entry per target location.
     */
    private static class SmapVisitor extends Scanner {
        private Smap smap;

        public SmapVisitor() {
            this.smap = new Smap();
        }

        public Smap getSmap() {
            return smap;
        }

        public void visit(Node.Root node) { }
        public void visit(Node.Text node) { }
        public void visit(Node.DocumentTemplate node) { }
        public void visit(Node.Element node) { }
        public void visit(Node.JspRoot node) { }
        public void visit(Node.JspOutput node) { }
        public void visit(Node.JspText node) { }

        public void visit(Node.Scriptlet node) {
            addScriptLineInfo(node);
        }

        public void visit(Node.Expression node) {
            addScriptLineInfo(node);
        }

        public void visit(Node.Declaration node) {
            addScriptLineInfo(node);
        }

        public void visitNode(Node node) {
            addLineInfo(node);
        }

        private void addLineInfo(Node node) {
            List targets = node.getTargetLocations();
            if (targets == null || targets.isEmpty()) {
                return;
            }
            Iterator tit = targets.iterator();
            while (tit.hasNext()) {
                TargetLocation loc = (TargetLocation) tit.next();
                // Each target maps one JSP line to the whole Java range, for example target 10 to
                // 14 gives Java start 10 with 4 lines.
                addLineInfo(loc.getSourceFile(), loc.getInnerClass(),
                    loc.getSourceLine(), 1,
                    loc.getTargetStartLine(),
                    loc.getTargetEndLine() - loc.getTargetStartLine()
                );
            }
        }

        private void addScriptLineInfo(Node.Script node) {
            String script = node.getScript();
            if (script.length() == 0) {
                return;
            }
            if (node.getTargetLocations().isEmpty()) {
                return;
            }
            // Only the first target location of a script node is mapped.
            TargetLocation loc = node.getTargetLocations().get(0);
            String sourceFile = loc.getSourceFile();
            String innerClass = loc.getInnerClass();
            int sourceLine = loc.getSourceLine();
            int targetLine = loc.getTargetStartLine();
            int numOfLines = 1;
            int si = 0;

            // A leading newline moves the mapped Java start down by one and is left out of the
            // count. For "\nint a;\nint b;" the target line is incremented and numOfLines ends at
            // 2.
            if (script.charAt(0) == '\n') {
                targetLine++;
                si++;
            }
            while (si < script.length()) {
                if (script.charAt(si++) == '\n') {
                    numOfLines++;
                }
            }
            addLineInfo(sourceFile, innerClass, sourceLine, numOfLines, targetLine, 1);
        }

        private void addLineInfo(String source, String innerClass, int sourceLine,
                int numOfJspLines, int targetStartLine, int numOfJavaLines) {

            // Line numbers are 1-based and counts are at least one; the asserts check this only
            // when assertions are enabled.
            assert sourceLine > 0 && targetStartLine > 0;
            assert numOfJspLines >= 1 && numOfJavaLines >= 1;
            smap.addLineInfo(source, innerClass, sourceLine, numOfJspLines, targetStartLine, numOfJavaLines);
        }
    }
}
