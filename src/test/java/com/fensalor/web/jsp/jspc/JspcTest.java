/*
 * Builds a throwaway web app folder in a JUnit temp dir, compiles its helper classes into
 * WEB-INF/classes with the system Java compiler, then runs jspc's Main over chosen pages and
 * checks the class files it writes or the file:line errors it logs. Each test calls makeWar first,
 * since write and jspc both rely on the war field it sets. The log stream gathers Main's output
 * and doubles as the assertion message, so a failure shows what jspc reported.
 */
package com.fensalor.web.jsp.jspc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Precompiles the JSPs of a WAR folder made here, which runs the whole translation:
 * pages with scripts, actions and EL, custom tags from a TLD, a tag file, an EL function, a JSP
 * document, and maps a Java error back to the JSP line.
 */
public class JspcTest {

    /**
     * Each test gets a fresh folder removed afterward, so newFolder("war") in makeWar never
     * clashes between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until makeWar runs; write and jspc resolve paths against it.
     */
    private File war;

    private void write(String path, String text) throws IOException {
        File f = new File(war, path);
        // Creates parent folders so nested paths such as WEB-INF/tags/hello.tag can be written.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private void makeWar() throws IOException {
        war = tmp.newFolder("war");
        write("WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"/>");
        write("src/t/Bean.java", "package t; public class Bean { String name;"
            + " public String getName() { return name; } public void setName(String n) { name = n; } }");
        write("src/t/Classic.java", "package t; public class Classic extends javax.servlet.jsp.tagext.BodyTagSupport {"
            + " public void setWho(String w) {} }");
        write("src/t/Simple.java", "package t; public class Simple extends javax.servlet.jsp.tagext.SimpleTagSupport {"
            + " public void setTimes(int n) {} }");
        write("src/t/Fn.java", "package t; public class Fn { public static String shout(String s) { return s + \"!\"; } }");
        File classes = new File(war, "WEB-INF/classes");
        classes.mkdirs();
        // The null arguments make the compiler use the standard streams; passing the test's class
        // path lets the tag classes find javax.servlet.jsp.tagext, and a result of 0 means every
        // file compiled.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "-cp", System.getProperty("java.class.path"),
            new File(war, "src/t/Bean.java").getPath(), new File(war, "src/t/Classic.java").getPath(),
            new File(war, "src/t/Simple.java").getPath(), new File(war, "src/t/Fn.java").getPath());
        assertTrue(rc == 0);
        // who is required, which err.jsp breaks; times maps to an int setter; the function
        // signature binds t:shout to Fn.shout.
        write("WEB-INF/t.tld", "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">"
            + "<tlib-version>1.0</tlib-version><short-name>t</short-name><uri>http://test/t</uri>"
            + "<tag><name>classic</name><tag-class>t.Classic</tag-class><body-content>JSP</body-content>"
            + "<attribute><name>who</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute></tag>"
            + "<tag><name>simple</name><tag-class>t.Simple</tag-class><body-content>scriptless</body-content>"
            + "<attribute><name>times</name><rtexprvalue>true</rtexprvalue></attribute></tag>"
            + "<function><name>shout</name><function-class>t.Fn</function-class>"
            + "<function-signature>java.lang.String shout(java.lang.String)</function-signature></function>"
            + "</taglib>");
        // Found through the tagdir directive in index.jsp; jsp:doBody writes the body given at the
        // call site.
        write("WEB-INF/tags/hello.tag", "<%@ attribute name=\"to\" required=\"true\" %>Hello ${to}<jsp:doBody/>");
        write("inc.jsp", "included");
        write("index.jsp", "<%@ page contentType=\"text/html\" pageEncoding=\"UTF-8\" %>\n"
            + "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %>\n"
            + "<%@ taglib prefix=\"h\" tagdir=\"/WEB-INF/tags\" %>\n"
            + "<% String s = \"a\" + request.getParameter(\"x\"); %><%= s %>\n"
            + "<jsp:include page=\"inc.jsp\"/>\n"
            + "<jsp:useBean id=\"b\" class=\"t.Bean\" scope=\"session\"/>"
            + "<jsp:setProperty name=\"b\" property=\"name\" value=\"Ann\"/>\n"
            + "${param.x} ${sessionScope.b.name} ${t:shout('hi')}\n"
            + "<t:classic who=\"${param.x}\">body</t:classic><t:simple times=\"2\">x</t:simple>\n"
            + "<h:hello to=\"you\">!</h:hello>\n");
        // XML syntax, so EL and jsp:expression go through the document parser rather than the page
        // parser.
        write("doc.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.1\">"
            + "<p>${1 + 2}</p><jsp:expression>6 * 7</jsp:expression></jsp:root>");
    }

    private boolean jspc(ByteArrayOutputStream log, String... files) {
        // Four fixed arguments, then the pages as docroot-relative paths starting with "/".
        String[] args = new String[files.length + 4];
        args[0] = "-docroot";
        args[1] = war.getPath();
        args[2] = "-d";
        args[3] = new File(tmp.getRoot(), "out").getPath();
        // The output folder is made before Main runs.
        new File(args[3]).mkdirs();
        System.arraycopy(files, 0, args, 4, files.length);
        // Autoflush keeps the log current when it is read; the tests treat true as a clean run.
        return new Main(new PrintStream(log, true)).run(args);
    }

    @Test
    public void precompilesPagesTagsAndDocuments() throws Exception {
        makeWar();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        assertTrue(log.toString(), jspc(log, "/index.jsp", "/doc.jspx"));
        File out = new File(tmp.getRoot(), "out");
        // The expected layout: package _jspx, class named from the file with its dot written as a
        // double underscore.
        assertTrue(new File(out, "_jspx/_index__jsp.class").isFile());
        assertTrue(new File(out, "_jspx/_doc__jspx.class").isFile());
    }

    @Test
    public void javaErrorIsReportedAtTheJspLine() throws Exception {
        makeWar();
        // The Java syntax error sits on the page's second line; the log must name that JSP line,
        // not a line of generated source.
        write("bad.jsp", "line1\n<% int x = ; %>\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        assertFalse(jspc(log, "/bad.jsp"));
        assertTrue(log.toString(), log.toString().contains("bad.jsp:2"));
    }

    @Test
    public void unknownTagAndMissingAttributeAreErrors() throws Exception {
        makeWar();
        write("err.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %>\n<t:classic/>\n<t:nosuch/>\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        assertFalse(jspc(log, "/err.jsp"));
        assertTrue(log.toString(), log.toString().contains("err.jsp:2"));
        assertTrue(log.toString(), log.toString().contains("err.jsp:3"));
    }

    @Test
    public void repeatedAttributeOfATagIsAnError() throws Exception {
        makeWar();
        write("dup.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/t.tld\" %>\n<t:classic who=\"a\" who=\"b\">x</t:classic>\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        assertFalse(jspc(log, "/dup.jsp"));
        assertTrue(log.toString(), log.toString().contains("dup.jsp:2"));
    }
}
