/*
 * Serves a resource as HTML while carrying out server-side include directives written as `<!--#tag
 * params-->` comments. doGet copies bytes from the resource to the response, and on each '<' it
 * hands control to doSSI. doSSI collects a complete directive in a buffer; parseTagName and
 * parseParameters then split it, and handleSSI dispatches it to a handle_ method. All per-request
 * state (streams, variables, formats, conditional flags) lives in instance fields, and
 * SingleThreadModel has the container run at most one request at a time on an instance. An SSI
 * page included from another one finds the enclosing instance through a request attribute,
 * inherits its variables and config from it, and restores that attribute when it finishes.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.Utils;
import com.fensalor.web.container.Resource;
import com.fensalor.web.resources.Resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A server-side include servlet.
 *
 * The servlet supports the following commands:
 *
 * <blockquote><pre>
 *     &lt;<b>!--#</b>includecommands <b>--></b>
 * </pre></blockquote>
 *
 * which are documented below.
 *
 * <p><b>CONFIG</b>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#config</b>
 *          {<b>errmsg</b>=<i>value</i>}
 *          {<b>timefmt</b>=<i>value</i>}
 *          {<b>sizefmt</b>=<i>value</i>}
 *     <b>--></b></pre></blockquote>
 *
 * The config command controls various aspects of the ssi output, with
 * the following parameters:
 *
 * <ul>
 *
 * <li><b>errmsg</b> - The error message to display when errors occur
 * while processing ssi directives.
 *
 * <li><b>timefmt</b> - The time format setting; times are printed in
 * the locale's default format.
 *
 * <li><b>sizefmt</b> - The format to use for the display of file
 * sizes, which may be either <b>bytes</b> or <b>abbrev</b>, where the
 * former displays file sizes in bytes, while the latter displays them
 * in abbreviated form.
 *
 * </ul>
 *
 *
 * <p><b>INCLUDE</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#include virtual=<i>path</i> ...--></b>
 *     &lt;<b>!--#include       file=<i>path</i> ...--></b>
 * </pre></blockquote>
 *
 * This command include the result of the specified resource at the
 * current location. The include mechanism utilizes the
 * RequestDispatcher interface to perform the include.
 *
 *
 * <p><b>FSIZE</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#fsize virtual=<i>path</i> ...--></b>
 *     &lt;<b>!--#fsize       file=<i>path</i> ...--></b>
 * </pre></blockquote>
 *
 * This command display the size of the specified resource at the
 * current location. The format of the size display depends on the
 * current setting of the <b>sizefmt</b>.
 *
 * <p><b>FLASTMOD</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#flastmod virtual=<i>path</i> ...--></b>
 *     &lt;<b>!--#flastmod       file=<i>path</i> ...--></b>
 * </pre></blockquote>
 *
 * This command display the last modification time of the specified
 * resource at the current location, in the locale's default format.
 *
 *
 *
 * <p><b>SERVLET</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#servlet</b> name=<i>servletname</i> <b>--></b></pre></blockquote>
 *
 * This command include the result of the named servlet at the current
 * location.
 *
 *
 * <p><b>ECHO</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#echo var="string"--></b></pre></blockquote>
 *
 * This command output the value of a variable.
 *
 *
 * <p><b>SET</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#set var="varname" value="string"--></b></pre></blockquote>
 *
 * This command sets a variable with a value.
 *
 *
 * <p><b>PRINTENV</b></p>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#printenv ... --></b></pre></blockquote>
 *
 * This command prints the value of all variables.
 *
 * <p><b>EXEC</b>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#exec cmd=<i>command</i>--></b>
 * </pre></blockquote>
 *
 * This command allows execution of arbitrary external programs from
 * the ssi page.
 *
 *
 *
 * <p><b>if/elif/endif/else</b>
 *
 * <blockquote><pre>
 *     &lt;<b>!--#if expr="expression1"--></b>
 *         ...
 *     {&lt;<b>!--#elif expr="expression2"--></b>
 *         ...}
 *     {&lt;<b>!--#else</b> ... <b>--></b>
 *         ...}
 *     &lt;<b>!--#endif</b> ... <b>--></b>
 * </pre></blockquote>
 *
 * This group of commands controls conditional execution of ssi
 * commands.
 *
 *
 * <p><b>Configuring the SSIServlet in a Web Application</b>
 *
 * <p>By default, the <b>EXEC</b> command is disabled Which can be
 * enabled by setting the <b>allowExec</b> init parameter to
 * "<b>true</b>".
 *
 * <blockquote><pre>
 *     &lt;servlet&gt;
 *         &lt;servlet-name&gt;ssi&lt;/servlet-name&gt;
 *         &lt;servlet-class&gt;com.fensalor.web.servlet.SSIServlet&lt;/servlet-class&gt;
 *         &lt;init-param&gt;
 *             &lt;param-name&gt;allowExec&lt;/param-name&gt;
 *             &lt;param-value&gt;true&lt;/param-value&gt;
 *         &lt;/init-param&gt;
 *     &lt;/servlet&gt;
 *
 *     &lt;servlet-mapping&gt;
 *         &lt;servlet-name&gt;ssi&lt;/servlet-name&gt;
 *         &lt;url-pattern&gt;*.shtml&lt;/url-pattern&gt;
 *     &lt;/servlet-mapping&gt;
 * </pre></blockquote>
 */
@SuppressWarnings("deprecation")
public class SSIServlet extends FileServlet implements SingleThreadModel {
    /**
     * Request attribute key for the SSIServlet now processing this request; a nested SSI page
     * reads it in initState as its parent.
     */
    private static final String SSI_STATE = "com.fensalor.servlet.ssi.state";
    private static final String DEFAULT_TIME_FMT = "%c";
    /**
     * Selects the comma-grouped byte count in handle_fsize; any sizefmt value other than "abbrev"
     * gives the same output.
     */
    private static final String DEFAULT_SIZE_FMT = "bytes";
    /**
     * Assigned once by the static initializer below.
     */
    private static String DEFAULT_ERROR_MSG;
    /**
     * Input of the current page; read() is its only reader so that line counting stays correct.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Resource name of the current page, used to resolve relative include paths and as the prefix
     * of logged errors.
     */
    private String path;
    /**
     * 1-based line number, advanced by read() on each '\n' and shown only in logged error
     * messages.
     */
    private int lineno;
    /**
     * Enclosing page's servlet when this page is included from another SSI page, null at top
     * level; getVar falls back to it for missing names.
     */
    private SSIServlet parent;
    private Resource resource;
    /**
     * Variables set on this page only; a nested page sees its ancestors' variables through getVar,
     * and initState and resetState clear this map.
     */
    private Map<String, String> variables;
    private String errmsg;
    private String sizefmt;
    private String timefmt;
    /**
     * False while inside a conditional branch that is not taken; every write and print helper
     * checks it, so skipped text is still read but not sent.
     */
    private boolean printing;
    /**
     * Whether some branch of the current if/elif/else chain has already been chosen; elif and else
     * consult it to decide whether to print.
     */
    private boolean if_status;
    /**
     * Depth of if directives met while printing was off; their elif/else/endif are ignored until
     * the count comes back to zero.
     */
    private int if_nesting;
    /**
     * Scratch buffer for one directive, from '<' through "-->"; doSSI handles text that does not
     * fit in its 512 bytes separately.
     */
    private byte[] buff;

    static {
        String s;
        try {
            // Converts the localized message to bytes in the platform charset and decodes them as
            // ISO-8859-1; any exception falls back to the built-in English text.
            s = new String(Resources._T("SSI_DEFAULT_ERROR_MSG").getBytes(), "8859_1");
        } catch (Exception e) {
            s = "[an error occurred while processing this directive]";
        }
        DEFAULT_ERROR_MSG = s;
    }

    /**
     * The map and buffer are allocated once per instance and reused for every request this
     * instance serves.
     */
    public SSIServlet() {
        variables = Utils.newMap();
        buff = new byte[512];
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // A null resource ends handling here without this method writing anything.
        resource = getResource(req, res);
        if (resource == null) {
            return;
        }
        res.setContentType("text/html");
        // A HEAD request gets only the content type; the page is not read and no directive runs.
        if (req.getMethod().equals("HEAD")) {
            return;
        }
        path = resource.getName();
        in = new BufferedInputStream(resource.getInputStream());
        out = res.getOutputStream();
        // Must come before the copy loop: it sets parent, lineno and printing and registers this
        // instance in the request for nested includes.
        initState(req);
        try {
            // c is always the next unprocessed character; doSSI consumes the '<' and what follows
            // and returns its own lookahead, so the loop does not read again after it.
            for (int c = read(); c != -1; ) {
                if (c == '<') {
                    c = doSSI(req, res);
                } else {
                    write(c);
                    c = read();
                }
            }
        } finally {
            // Runs even when processing fails, so an enclosing page gets its own state back in the
            // request attribute after an include returns; out is left open for the container.
            resetState(req);
            in.close();
        }
    }

    private void initState(HttpServletRequest req) {
        ServletContext context = getServletContext();
        // A nested page copies errmsg, sizefmt and timefmt from its parent at start, so a config
        // directive inside it does not change the parent's settings.
        parent = (SSIServlet)req.getAttribute(SSI_STATE);
        variables.clear();
        lineno = 1;
        printing = true;
        if_status = true;
        if_nesting = 0;
        if (parent != null) {
            errmsg = parent.errmsg;
            sizefmt = parent.sizefmt;
            timefmt = parent.timefmt;
        } else {
            errmsg = DEFAULT_ERROR_MSG;
            sizefmt = DEFAULT_SIZE_FMT;
            timefmt = DEFAULT_TIME_FMT;

            // CGI-style variables are stored only at top level; nested pages reach them through
            // getVar's parent chain, and putVar drops any null value, so absent request data
            // leaves the name undefined.
            putVar("SERVER_SOFTWARE", context.getServerInfo());
            putVar("SERVER_NAME", req.getServerName());
            putVar("SERVER_PROTOCOL", req.getProtocol());
            putVar("SERVER_PORT", String.valueOf(req.getServerPort()));
            putVar("REQUEST_URI", Utils.urlDecode(req.getRequestURI()));
            putVar("REQUEST_METHOD", req.getMethod());
            putVar("PATH_INFO", req.getPathInfo());
            putVar("PATH_TRANSLATED", req.getPathTranslated());
            putVar("SCRIPT_NAME", req.getServletPath());
            putVar("DOCUMENT_ROOT", context.getRealPath("/"));
            putVar("QUERY_STRING", req.getQueryString());
            putVar("REMOTE_HOST", req.getRemoteAddr());
            putVar("REMOTE_ADDR", req.getRemoteAddr());
            putVar("REMOTE_USER", req.getRemoteUser());
            putVar("AUTH_TYPE", req.getAuthType());
            putVar("CONTENT_TYPE", req.getHeader("Content-Type"));
            putVar("CONTENT_LENGTH", req.getHeader("Content-Length"));

            // Each request header becomes a variable, for example "User-Agent" becomes
            // HTTP_USER_AGENT.
            Enumeration<String> headers = req.getHeaderNames();
            while (headers.hasMoreElements()) {
                String h = headers.nextElement();
                String v = req.getHeader(h);
                putVar("HTTP_" + h.toUpperCase().replace('-', '_'), v);
            }

            long currentTime = System.currentTimeMillis();
            putVar("DATE_LOCAL", formatTime(currentTime));
            putVar("DATE_GMT", new Date(currentTime).toGMTString());
        }

        // Inside an include, the servlet spec's include attribute holds the URI of the included
        // page; otherwise the request URI is used.
        String uri = (String)req.getAttribute("javax.servlet.include.request_uri");
        if (uri == null) {
            uri = req.getRequestURI();
        }
        putVar("DOCUMENT_URI", uri);

        // Keeps only the last path segment of the resource URL, for example ".../docs/index.shtml"
        // gives "index.shtml".
        String name = resource.getURL().getFile();
        int index = name.lastIndexOf('/');
        if (index != -1) {
            name = name.substring(index+1);
        }
        putVar("DOCUMENT_NAME", name);

        long lastModified = resource.getLastModified();
        // -1 stands for an unknown time; the variable is then left undefined.
        if (lastModified != -1) {
            putVar("LAST_MODIFIED", formatTime(lastModified));
        }

        String queryStringUnescaped = (String)req.getAttribute("javax.servlet.include.query_string");
        if (queryStringUnescaped == null)
            queryStringUnescaped = req.getQueryString();
        if (queryStringUnescaped != null) {
            // The one-argument URLDecoder.decode uses the platform default encoding; a malformed
            // escape such as "%zz" throws, and the variable is then simply not set.
            try {
                putVar("QUERY_STRING_UNESCAPED",
                       URLDecoder.decode(queryStringUnescaped));
            } catch (Exception e) {
                // ignore that variable
            }
        }

        // Registers this instance so that an SSI page included during this request takes it as its
        // parent.
        req.setAttribute(SSI_STATE, this);
    }

    /**
     * Undoes initState's registration: restores the parent, or removes the attribute at top level,
     * so later servlets in the request see no stale state.
     */
    private void resetState(HttpServletRequest req) {
        if (parent != null) {
            req.setAttribute(SSI_STATE, parent);
        } else {
            req.removeAttribute(SSI_STATE);
        }
        variables.clear();
    }

    /*
     * Variable Manipulations.
     */

    private String getVar(String var) {
        // Nearest page wins: this page's map is checked first and then each ancestor in turn; null
        // means no page defines the name.
        String val = variables.get(var);
        if (val != null) {
            return val;
        } else if (parent != null) {
            return parent.getVar(var);
        } else {
            return null;
        }
    }

    /**
     * Null names or values are ignored, so the maps never hold null and a null from getVar always
     * means undefined.
     */
    private void putVar(String var, String val) {
        if (var != null && val != null) {
            variables.put(var, val);
        }
    }

    /*
     * Time Formats.
     */

    private String formatTime(long millis) {
        // Uses the JVM default locale and time zone.
        return new Date(millis).toLocaleString();
    }

    /*
     * Streams and Printing
     */

    private void error(String err) throws IOException {
        // The configured errmsg goes into the page, subject to printing; config errmsg=""
        // therefore suppresses the visible message while the detail is still logged as
        // "path:lineno: err".
        if (errmsg != null)
            print(errmsg);
        if (err != null) {
            ServletContext context = getServletContext();
            context.log(path + ":" + lineno + ": " + err);
        }
    }

    private int read() throws IOException {
        // Counting on '\n' means a line ending "\r\n" counts once and a lone "\r" does not count.
        int c = in.read();
        if (c == '\n') {
            lineno++;
        }
        return c;
    }

    private void write(int c) throws IOException {
        if (printing) {
            out.write(c);
        }
    }

    private void write(byte[] b) throws IOException {
        if (printing) {
            out.write(b);
        }
    }

    private void write(byte[] b, int off, int len) throws IOException {
        if (printing) {
            out.write(b, off, len);
        }
    }

    /**
     * Writes one byte per char, turning any char above 0xFF into '?', so 'é' (0xE9) passes through
     * while '€' (0x20AC) becomes '?'; the output is in effect ISO-8859-1.
     */
    private void print(String s) throws IOException {
        if (printing) {
            for (int i = 0, len = s.length(); i<len; i++) {
                char c = s.charAt(i);
                if ((c & 0xFF00) != 0)
                    c = '?';
                write(c);
            }
        }
    }

    private void println(String s) throws IOException {
        if (printing) {
            print(s);
            // Lines end with CRLF whatever the platform.
            print("\r\n");
        }
    }

    private void print(char c) throws IOException {
        if (printing) {
            if ((c & 0xFF00) != 0)
                c = '?';
            out.write(c);
        }
    }

    /*
     * Parsing and Interpreting SSI commands
     */

    /*
     * NB: assumes "<" has been read and consumed already;
     * returns the next look ahead character.
     */
    private int doSSI(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Every raw byte read is kept in b so that text which turns out not to be a directive can
        // be written back unchanged.
        byte[] b = buff;
        int c, i = 0;
        b[i++] = '<';
        if ((c = read()) != -1) {
            b[i++] = (byte) c;
            if (c == '!' && (c = read()) != -1) {
                b[i++] = (byte) c;
                if (c == '-' && (c = read()) != -1) {
                    b[i++] = (byte) c;
                    if (c == '-' && (c = read()) != -1) {
                        b[i++] = (byte) c;
                    }
                }
            }
        }
        // End of input inside "<!--": whatever was collected is written as is.
        if (c == -1) {
            write(b, 0, i);
            return -1;
        }

        if (i == 5 && c == '#') {
            try {
                // Scans for "-->" by reading up to two more bytes after each '-'; the break at '>'
                // leaves i just past the terminator.
                while ((c = read()) != -1) {
                    b[i++] = (byte) c;
                    if (c == '-') {
                        if ((c = read()) == -1) {
                            break;
                        }
                        b[i++] = (byte) c;
                        if (c == '-') {
                            if ((c = read()) == -1) {
                                break;
                            }
                            b[i++] = (byte) c;
                            if (c == '>') {
                                break;
                            }
                        }
                    }
                }

                // End of input before "-->": the partial directive is written out as text.
                if (c == -1) {
                    write(b, 0, i);
                    return -1;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                write(b, 0, b.length);
                return c;
            }

            // Parse tag name and parameters
            int start;
            // Skips whitespace after "<!--#", so "<!--# echo var=x -->" still yields the tag
            // "echo".
            for (start=5; start<i; start++) {
                if (!isSpace(b[start]&0x00FF)) {
                    break;
                }
            }
            // i-3 leaves out the trailing "-->" from tag and parameter parsing.
            String tagname = parseTagName(b, start, /* i - "-->" */ i-3);
            // A directive with no tag name, such as "<!--# -->", is written out unchanged.
            if (tagname == null) {
                write(b, 0, i);
                return read();
            }
            Map<String, String> params = parseParameters(b, start + tagname.length(), /* i - "-->" */ i-3);
            // The directive produces no text of its own; any output comes from the handler, and
            // the next character after "-->" becomes the lookahead.
            handleSSI(tagname, params, req, res);
            return read();
        } else {
            // The last byte read is not part of a match; it is held back and returned so the
            // caller processes it again.
            write(b, 0, i-1);
            return c;
        }
    }

    /**
     * Reads bytes from i up to len or the first whitespace; null means the name was empty.
     */
    private String parseTagName(byte[] b, int i, int len) {
        StringBuffer buf = new StringBuffer();
        for (; i<len; i++) {
            char ch = (char) (b[i]&0x00FF);
            if (isSpace(ch)) {
                break;
            }
            buf.append(ch);
        }
        return buf.length() == 0 ? null : buf.toString();
    }

    /**
     * Splits "key[=value]" pairs; a key without '=' maps to "", a repeated key keeps its last
     * value, and values pass through parseValue for $-substitution. Example with A="1": `var="x"
     * value='$A b'` gives {var=x, value=1 b}.
     */
    private Map<String, String> parseParameters(byte[] b, int i, int len) {
        Map<String, String> params = Utils.newMap();
        char q;
        String k = null;
        String v = null;
        StringBuffer buf = new StringBuffer();
        while (i<len) {
            // Gobble spaces
            while (isSpace(b[i++]&0x00FF)) {
                ;
            }
            if (i >= len) {
                break;
            }
            i--;

            // Parse key
            char ch = (char) (b[i] & 0x00FF);
            buf.setLength(0);
            // A key ends at whitespace, '=' or the end of the parameter area.
            for (; i < len && !isSpace(ch) && ch != '='; i++, ch = (char) (b[i] & 0x00FF)) {
                buf.append(ch);
            }
            // Nothing left to form a key, so the rest of the text is dropped.
            if (buf.length() == 0) {
                break;
            }
            k = buf.toString();

            // Gobble spaces
            v = "";
            while (isSpace(ch)) {
                ch = (char) (b[++i] & 0x00FF);
            }
            if (i<len && ch == '=') {
                // Parse '=' token
                // Parse optional '"' or '\'' token
                ch = (char) (b[++i]&0x00FF);
                // A value may be quoted with " or '; an unquoted value uses ' ' as its terminator,
                // which parseValue reads as any whitespace.
                if (ch == '"' || ch == '\'') {
                    q = ch;
                    i++;
                } else {
                    q = ' ';
                }

                buf.setLength(0);
                // parseValue returns the index just past the closing quote or space, so the outer
                // loop continues with the next pair.
                i = parseValue(b, i, len, q, buf, false);
                v = buf.toString();
            }
            params.put(k, v);
        }
        return params;
    }

    /**
     * Appends the value to buf and returns the index just past the terminator q, or len; ext
     * decides whether an undefined $name is kept literally, and the only caller passes false.
     */
    private int parseValue(byte[] b, int i, int len, char q, StringBuffer buf, boolean ext) {
        char ch;

        // Parse value
        while (i<len) {
            switch (ch = (char) (b[i++]&0x00FF)) {
                case '$': {
                    // off marks the '$', so an unmatched reference can be copied back from there.
                    int off = i-1;
                    ch = (char) (b[i]&0x00FF);
                    if (ch != '{') {
                        // Regular $-substitution
                        int name_off = i;
                        // $name takes letters, digits and underscores; with HOME undefined and ext
                        // false, "$HOME/x" yields "/x".
                        while (Character.isLetterOrDigit(ch) || ch == '_') {
                            i++;
                            ch = (char) (b[i]&0x00FF);
                        }
                        int name_len = i - name_off;
                        if (name_len != 0) {
                            // The deprecated hibyte constructor with hibyte 0 maps each byte to
                            // the char of the same value, that is ISO-8859-1.
                            String n = new String(b, 0, name_off, name_len);
                            String v = getVar(n);
                            if (v != null) {
                                buf.append(v);
                            } else if (ext) {
                                for (int k=off; k<i; k++) {
                                    buf.append((char) (b[k]&0x00FF));
                                }
                            }
                        } else {
                            // A '$' that is not followed by a name character, as in "$5" or "a $
                            // b", is kept literally.
                            for (int k=off; k<i; k++) {
                                buf.append((char) (b[k]&0x00FF));
                            }
                        }
                    } else {
                        // Extended variable-substitution: ${name}
                        i++;
                        int name_off = i;
                        while (i<len && b[i] != '}') {
                            i++;
                        }
                        // Without a closing '}' before len the switch exits with i==len, so the
                        // while loop ends and "${..." adds nothing to buf.
                        if (i >= len) {
                            break;
                        }
                        // The post-increment steps past '}'.
                        int name_len = i++ - name_off;
                        if (name_len != 0) {
                            String n = new String(b, 0, name_off, name_len);
                            String v = getVar(n);
                            if (v != null) {
                                buf.append(v);
                            } else if (ext) {
                                for (int k=off; k<i; k++) {
                                    buf.append((char) (b[k]&0x00FF));
                                }
                            }
                        } else {
                            // "${}" has an empty name and is copied literally.
                            for (int k=off; k<i; k++) {
                                buf.append((char) (b[k]&0x00FF));
                            }
                        }
                    }
                    break;
                }
                case '\\': {
                    // A backslash adds the next byte literally, which lets a value contain its own
                    // quote or a literal '$'; a trailing backslash is kept as is.
                    if (i < len) {
                        buf.append((char) (b[i++]&0x00FF));
                    } else {
                        buf.append(ch);
                    }
                    break;
                }
                default: {
                    // i is already past the terminator, so the closing quote or space is consumed
                    // and never added to buf.
                    if (ch == q || (q == ' ' && isSpace(ch))) {
                        return i;
                    } else {
                        buf.append(ch);
                    }
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Shared by the directive parser and the Lexer; only these four ASCII characters count as
     * whitespace.
     */
    private static final boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * if/else/elif/endif are always examined, even while printing is off, so nesting stays
     * balanced; every other tag is skipped while printing is off. Trace with a false if around an
     * inner if: the outer if sets printing false, the inner if raises if_nesting to 1, the inner
     * endif lowers it to 0, and the outer endif reaches handle_endif.
     */
    private void handleSSI(String tag, Map<String, String> params, HttpServletRequest req, HttpServletResponse res) throws IOException {
        try {
            if (tag.equals("if")) {
                if (!printing) {
                    if_nesting++;
                } else {
                    handle_if(params);
                    // A new chain starts at this level with no skipped blocks open.
                    if_nesting = 0;
                }
            } else if (tag.equals("else")) {
                if (if_nesting == 0) {
                    // Only process the else of this level
                    handle_else(params);
                }
            } else if (tag.equals("elif")) {
                if (if_nesting == 0) {
                    // Only process the elif of this level
                    handle_elif(params);
                }
            } else if (tag.equals("endif")) {
                if (if_nesting == 0) {
                    // Only process the endif of this level
                    handle_endif(params);
                } else {
                    if_nesting--;
                }
            } else if (!printing) {
                // Skip...
            } else if (tag.equals("config")) {
                handle_config(params);
            } else if (tag.equals("include")) {
                handle_include(params, req, res);
            } else if (tag.equals("fsize")) {
                handle_fsize(params);
            } else if (tag.equals("flastmod")) {
                handle_flastmod(params);
            } else if (tag.equals("servlet")) {
                handle_servlet(params, req, res);
            } else if (tag.equals("echo")) {
                handle_echo(params);
            } else if (tag.equals("set")) {
                handle_set(params);
            } else if (tag.equals("printenv")) {
                handle_printenv(params);
            } else if (tag.equals("exec")) {
                handle_exec(params);
            } else {
                error(Resources._T("SSI_UNKNOWN_DIRECTIVE", tag));
            }
        } catch (ServletException e) {
            getServletContext().log(Resources._T("SSI_PROCESS_DIRECTIVE_FAILED"), e);
        }
    }

    /**
     * printing is still true on entry, so a parse error prints errmsg before the branch is
     * switched off; a missing expr fails through parseExpr's null check.
     */
    private void handle_if(Map<String, String> params) throws IOException {
        String s = params.get("expr");
        try {
            printing = if_status = parseExpr(s);
        } catch (ParseException e) {
            String err = e.getMessage();
            if (err == null)
                err = Resources._T("SSI_INVALID_EXPR", s);
            error(err);
            printing = if_status = false;
        }
    }

    private void handle_else(Map<String, String> params) {
        // The else body prints only if no earlier branch was taken; setting if_status makes any
        // later else or elif at this level print nothing.
        printing = !if_status;
        if_status = true;
    }

    private void handle_elif(Map<String, String> params) throws IOException {
        // Once a branch has been taken, every later elif only turns printing off without
        // evaluating its expression.
        if (if_status) {
            printing = false;
        } else {
            String s = params.get("expr");
            try {
                printing = if_status = parseExpr(s);
            } catch (ParseException e) {
                String err = e.getMessage();
                if (err == null)
                    err = Resources._T("SSI_INVALID_EXPR", s);
                error(err);
                printing = if_status = false;
            }
        }
    }

    private void handle_endif(Map<String, String> params) {
        // Leaves the chain with printing back on.
        printing = if_status = true;
    }

    /**
     * Only keys that are present change a setting; values are not checked, so any sizefmt other
     * than "abbrev" prints bytes.
     */
    private void handle_config(Map<String, String> params) {
        String tmp;
        if ((tmp = params.get("errmsg")) != null) {
            errmsg = tmp;
        }
        if ((tmp = params.get("timefmt")) != null) {
            timefmt = tmp;
        }
        if ((tmp = params.get("sizefmt")) != null) {
            sizefmt = tmp;
        }
    }

    private void handle_include(Map<String, String> params, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        int type = 0;
        String vname;
        // virtual takes precedence when both virtual and file are given.
        if ((vname = params.get("virtual")) != null) {
            type = 0;  // virtual path spec
        } else if ((vname = params.get("file")) != null) {
            type = 1;  // relative path spec
        }
        if (vname == null || vname.length() == 0) {
            error(Resources._T("SSI_NOTHING_TO_INCLUDE"));
            return;
        }
        // A file path is normalized to '/', checked by isSafeFile, and opened once relative to the
        // resource URL to confirm it exists before dispatching.
        if (type != 0) {
            // Security check
            vname = vname.replace(File.separatorChar, '/');
            if (!isSafeFile(vname)) {
                error(Resources._T("SSI_INCLUDE_NOT_SAFE", vname));
                return;
            }
            // Verify that the resource exists
            try {
                URL url = new URL(resource.getURL(), vname);
                url.openStream().close();
            } catch (Exception e) {
                error(Resources._T("SSI_INCLUDE_NOT_FOUND", vname));
                return;
            }
        }
        // Resolves against the directory of path: "/docs/a.shtml" with file="b.html" gives
        // "/docs/b.html"; if path has no '/', dir is "" and vname stays unchanged.
        if (!vname.startsWith("/")) {
            // relative resource, resolve against current resource
            int index = path.lastIndexOf('/');
            String dir = path.substring(0, index+1);
            vname = dir + vname;
        }
        try {
            RequestDispatcher rd = getServletContext().getRequestDispatcher(vname);
            // If the target is also an SSI page, its initState finds this instance in the request
            // attribute and takes it as parent.
            rd.include(req, res);
        } catch (FileNotFoundException e) {
            error(Resources._T("SSI_INCLUDE_NOT_FOUND", vname));
        }
    }

    /**
     * Resolves the resource with findResource and prints its length, or nothing when no resource
     * is found.
     */
    private void handle_fsize(Map<String, String> params) throws ServletException, IOException {
        URL url = findResource(params);
        if (url != null) {
            URLConnection conn = url.openConnection();
            int length = conn.getContentLength();
            // For file URLs the connection's input stream is fetched and closed right after the
            // length is read; an IOException there is ignored.
            if (url.getProtocol().equals("file")) {
                try {
                    conn.getInputStream().close();
                } catch (IOException e) {
                    // nothing was left open
                }
            }
            // A negative length means the size is unknown and prints "-".
            if (length < 0) {
                print("-");
            } else if (sizefmt.equals("abbrev")) {
                if (length == 0) {
                    print("0K");
                } else if (length < 1024) {
                    print("1K");
                } else if (length < 1024*1024) {
                    // Rounds to the nearest K: 1536 gives (1536+512)/1024 = 2K, while any length
                    // from 1 to 1023 prints 1K.
                    print(""+((length+512)/1024) + "K");
                } else {
                    // Rounds to the nearest M: 3000000 gives (3000000+524288)/1048576 = 3M.
                    print(""+((length+512*1024)/(1024*1024)) + "M");
                }
            } else {
                String fmt = Integer.toString(length);
                for (int i = 0, len = fmt.length(); i<len; i++) {
                    // Puts a comma before each group of three digits from the right: for 1234567
                    // (len 7), commas come before i=1 and i=4, giving "1,234,567".
                    if (i != 0 && ((len - i) % 3) == 0) {
                        print(',');
                    }
                    print(fmt.charAt(i));
                }
            }
        }
    }

    private void handle_flastmod(Map<String, String> params) throws ServletException, IOException {
        URL url = findResource(params);
        if (url != null) {
            long lastModified = 0L;
            // The time is taken from the file for file URLs, from the entry for jar URLs, and from
            // the connection for anything else.
            if (url.getProtocol().equals("file")) {
                lastModified = new File(url.getFile()).lastModified();
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection jarConn = (JarURLConnection)url.openConnection();
                JarEntry ent = jarConn.getJarEntry();
                if (ent != null) {
                    lastModified = ent.getTime();
                }
            } else {
                lastModified = url.openConnection().getLastModified();
            }
            // Zero or a negative time means unknown and prints "-".
            if (lastModified <= 0L) {
                print("-");
            } else {
                print(formatTime(lastModified));
            }
        }
    }

    /**
     * Same virtual/file resolution as handle_include, but via ServletContext.getResource; returns
     * null silently when no path is given or the context has no such resource, and prints an error
     * for a rejected path or one that cannot be opened.
     */
    private URL findResource(Map<String, String> params) throws IOException {
        int type = 0;
        String vname;
        if ((vname = params.get("virtual")) != null) {
            type = 0;  // virtual path spec
        } else if ((vname = params.get("file")) != null) {
            type = 1;  // relative path spec
        }
        if (vname == null || vname.length() == 0) {
            return null;
        }
        if (type != 0) {
            vname = vname.replace(File.separatorChar, '/');
            if (!isSafeFile(vname)) {
                error(Resources._T("SSI_FILE_NOT_SAFE", vname));
                return null;
            }
        }
        if (!vname.startsWith("/")) {
            // relative resource, resolve against current
            int index = path.lastIndexOf('/');
            String dir = path.substring(0, index+1);
            vname = dir + vname;
        }
        try {
            ServletContext context = getServletContext();
            // MalformedURLException is an IOException, so a path the context rejects is reported
            // below as not found.
            URL url = context.getResource(vname);
            if (url != null) {
                url.openStream().close();
            }
            return url;
        } catch (IOException e) {
            error(Resources._T("SSI_FILE_NOT_FOUND", vname));
            return null;
        }
    }

    /**
     * Rejects a Windows drive letter ("C:x"), a leading '/', and a ".." segment at the start, end
     * or middle: "inc/a.html" passes, while "../a", "a/.." and "a/../b" are rejected.
     */
    private boolean isSafeFile(String file) {
        if (File.separatorChar == '\\') {      // win32
            if (file.length() > 1 && file.charAt(1) == ':') {
                return false;
            }
        }
        return !(file.startsWith("/") ||
                 file.startsWith("../") || file.endsWith("/..") ||
                 file.indexOf("/../") != -1);
    }

    /**
     * Includes the servlet with the given name via a named dispatcher; a missing name parameter
     * does nothing.
     */
    private void handle_servlet(Map<String, String> params, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String ss = params.get("name");
        if (ss != null) {
            ServletContext context = getServletContext();
            RequestDispatcher rd = context.getNamedDispatcher(ss);
            if (rd == null) {
                error(Resources._T("SSI_SERVLET_NOT_FOUND", ss));
            } else {
                rd.include(req, res);
            }
        }
    }

    private void handle_echo(Map<String, String> params) throws IOException {
        //
        // Get requested var
        //
        String var = params.get("var");
        // An undefined variable prints "(none)"; the value is HTML-escaped, so markup stored in a
        // variable is displayed as text.
        if (var != null) {
            String val = getVar(var);
            if (val == null) {
                val = "(none)";
            }
            print(escapeHtml(val));
        }
    }

    /**
     * Escapes the five characters special in HTML text and attribute values; all other characters
     * pass unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);        break;
            }
        }
        return sb.toString();
    }

    /**
     * Both var and value are required; the value has already been $-substituted by
     * parseParameters. The variable goes into this page's map only, so a set in an included page
     * is not visible to its parent.
     */
    private void handle_set(Map<String, String> params) {
        //
        // Get requested var and value
        //
        String var = params.get("var");
        String val = params.get("value");
        if (var != null && val != null) {
            putVar(var, val);
        }
    }

    private void handle_printenv(Map<String, String> params) throws IOException {
        // Lists only variables stored on this page, so a nested page does not list what it
        // inherits.
        for (String name : variables.keySet()) {
            String value = getVar(name);
            println(escapeHtml(name + "=" + value));
        }
    }

    /**
     * Runs only when the allowExec init parameter is "true", compared case-insensitively; a
     * missing cmd does nothing.
     */
    private void handle_exec(Map<String, String> params) throws IOException {
        String s;
        s = getServletConfig().getInitParameter("allowExec");
        if (s == null || !Boolean.valueOf(s)) {
            error(Resources._T("SSI_EXEC_NOT_ALLOWED"));
            return;
        }
        String cmd;
        if ((cmd = params.get("cmd")) == null) {
            return;
        }
        Process p = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell.
            p = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            error(Resources._T("SSI_EXEC_FAILED", cmd));
            return;
        }
        final InputStream err = p.getErrorStream();
        // Stderr is drained on a daemon thread so that a full stderr pipe cannot block the process
        // while its stdout is being copied below.
        Thread drain = new Thread() {
            @Override
            public void run() {
                byte[] b = new byte[1024];
                try {
                    while (err.read(b) != -1) {
                    }
                } catch (IOException e) {
                    // the stream closes when the process is destroyed
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        InputStream in = p.getInputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            // Stdout goes straight to the response; this handler only runs while printing is on.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            // Closing stdout and destroying the process also ends the drain thread's read.
            p.destroy();
        }
    }

    /*
     * Parsing and evaluation of IF expressions
     */

    private boolean parseExpr(String s) throws ParseException {
        if (s == null)
            throw new ParseException(Resources._T("SSI_MALFORMED_IF"));
        Lexer lexer = new Lexer(s);
        if (lexer.next() == Lexer.EOI)
            return false;
        boolean val = parseExpr(lexer);
        if (lexer.token != Lexer.EOI)
            throw new ParseException();
        return val;
    }

    /**
     * expr := and ('||' and)*; both sides are parsed and evaluated even when the result is already
     * known, since their tokens must be consumed.
     */
    private boolean parseExpr(Lexer lexer) throws ParseException {
        boolean val = parseAndExpr(lexer);
        while (lexer.token == Lexer.OR) {
            lexer.next();
            boolean val2 = parseAndExpr(lexer);
            val = val || val2;
        }
        return val;
    }

    /**
     * and := factor ('&&' factor)*, so && binds tighter than ||.
     */
    private boolean parseAndExpr(Lexer lexer) throws ParseException {
        boolean val = parseFactor(lexer);
        while (lexer.token == Lexer.AND) {
            lexer.next();
            boolean val2 = parseFactor(lexer);
            val = val && val2;
        }
        return val;
    }

    /**
     * factor := '!'* (string [op string] | '(' expr ')'); each '!' toggles, so "!!a" equals "a".
     */
    private boolean parseFactor(Lexer lexer) throws ParseException {
        boolean notToken = false;
        while (lexer.token == Lexer.NOT) {
            lexer.next();
            notToken = !notToken;
        }
        boolean val;
        if (lexer.token == Lexer.STRING) {
            String s1 = lexer.str;
            switch (lexer.next()) {
                case Lexer.EQ:
                case Lexer.NE:
                case Lexer.LT:
                case Lexer.LE:
                case Lexer.GT:
                case Lexer.GE:
                    int token = lexer.token;
                    if (lexer.next() != Lexer.STRING)
                        throw new ParseException();
                    String s2 = lexer.str;
                    lexer.next();
                    // Comparison is lexicographic by String.compareTo, so "10" < "9" is true; with
                    // X=yes, expr="$X = 'yes'" reaches the Lexer as "yes = 'yes'" and is true.
                    int n = s1.compareTo(s2);
                    if (token == Lexer.EQ) {
                        val = n == 0;
                    } else if (token == Lexer.NE) {
                        val = n != 0;
                    } else if (token == Lexer.LT) {
                        val = n < 0;
                    } else if (token == Lexer.LE) {
                        val = n <= 0;
                    } else if (token == Lexer.GT) {
                        val = n > 0;
                    } else if (token == Lexer.GE) {
                        val = n >= 0;
                    } else {
                        val = false; // cannot happen
                    }
                    break;
                // A lone string is true when non-empty; the token after it stays current for the
                // caller.
                default:
                    // Treat the string as boolean itself
                    val = s1.length() != 0;
                    break;
            }
        } else if (lexer.token == Lexer.LP) {
            lexer.next();
            val = parseExpr(lexer);
            if (lexer.token != Lexer.RP) {
                throw new ParseException(Resources._T("SSI_MISSING_RP_IN_EXPR"));
            }
            lexer.next();
        } else {
            throw new ParseException();
        }
        if (notToken)
            val = !val;
        return val;
    }

    /**
     * A null message tells the caller to use its generic invalid-expression text.
     */
    private static class ParseException extends Exception {
        public ParseException() {
        }

        public ParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Tokenizes an if expression; token and str hold the current token, and next() advances and
     * returns it. The pushback size of 2 is needed where "&&" or "||" ends a string and both
     * characters are pushed back.
     */
    private static class Lexer {
        static final int EOI    = -1;
        static final int STRING = 0;
        static final int AND    = 1;
        static final int OR     = 2;
        static final int NOT    = 3;
        static final int EQ     = 4;
        static final int NE     = 5;
        static final int LT     = 6;
        static final int LE     = 7;
        static final int GT     = 8;
        static final int GE     = 9;
        static final int LP     = 10;  // Left Parenthesis
        static final int RP     = 11;  // Right Parenthesis

        PushbackReader in;
        int token;
        String str;

        Lexer(String str) {
            this.in = new PushbackReader(new StringReader(str), 2);
        }

        int next() {
            try {
                int c = in.read();

                // Gobble blank characters
                while (isSpace(c)) {
                    c = in.read();
                }

                // Try to parse operators
                switch (c) {
                    // The operators are =, !=, !, <, <=, >, >=, &&, ||, ( and ); a single '&' or
                    // '|' breaks out of the switch and starts a string instead.
                    case -1: {
                        return token = EOI;
                    }
                    case '=': {
                        return token = EQ;
                    }
                    case '!': {
                        if ((c = in.read()) == '=') {
                            return token = NE;
                        }
                        if (c != -1) {
                            in.unread(c);
                        }
                        return token = NOT;
                    }
                    case '<': {
                        if ((c = in.read()) == '=') {
                            return token = LE;
                        }
                        if (c != -1) {
                            in.unread(c);
                        }
                        return token = LT;
                    }
                    case '>': {
                        if ((c = in.read()) == '=') {
                            return token = GE;
                        }
                        if (c != -1) {
                            in.unread(c);
                        }
                        return token = GT;
                    }
                    case '&': {
                        int c2;
                        if ((c2 = in.read()) == '&') {
                            return token = AND;
                        }
                        if (c2 != -1) {
                            in.unread(c2);
                        }
                        break;
                    }
                    case '|': {
                        int c2;
                        if ((c2 = in.read()) == '|') {
                            return token = OR;
                        }
                        if (c2 != -1) {
                            in.unread(c2);
                        }
                        break;
                    }
                    case '(': {
                        return token = LP;
                    }
                    case ')': {
                        return token = RP;
                    }
                }

                // must be string...
                boolean quoted = false;
                // Only single quotes delimit strings; double quotes are ordinary characters.
                if (c == '\'') {
                    quoted = true;
                    c = in.read();
                }

                StringBuffer buf = new StringBuffer();
                while (c != -1) {
                    if (c == '\\') {
                        // A backslash adds the next character literally; a trailing backslash ends
                        // the string.
                        if ((c = in.read()) == -1) {
                            break;
                        }
                        buf.append((char) c);
                    } else {
                        // A closing quote or any whitespace ends the string and is consumed.
                        if ((quoted && c == '\'') || isSpace(c)) {
                            break;
                        }
                        switch (c) {
                            case '=':
                            case '!':
                            case '<':
                            case '>':
                            case '(':
                            // An operator character ends the string and is pushed back, so "a=b"
                            // lexes as STRING a, EQ, STRING b.
                            case ')': {
                                in.unread(c);
                                str = buf.toString();
                                return token = STRING;
                            }
                            case '&':
                            case '|': {
                                // '&' or '|' ends the string only when doubled; then both
                                // characters are pushed back, while "a&b" stays one string.
                                int ch = in.read();
                                if (ch != -1) {
                                    in.unread(ch);
                                }
                                if (ch == c) {
                                    in.unread(c);
                                    str = buf.toString();
                                    return token = STRING;
                                }
                                break;
                            }
                        }
                        buf.append((char) c);
                    }
                    c = in.read();
                }
                str = buf.toString();
                return token = STRING;
            } catch (IOException e) {
                e.printStackTrace();
                return EOI;
            }
        }
    }
}
