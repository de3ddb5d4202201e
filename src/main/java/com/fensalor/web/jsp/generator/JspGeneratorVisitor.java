/*
 * Turns a parsed JSP node tree into the Java source of a generated page or tag class and writes it
 * to the context's ".java" file. generate() flattens the tree into nodeList, chooses how template
 * text is stored, collects imports and EL functions, and then visits the tree; subclasses add the
 * class frame through genPageBegin, genPageEnd and isTagFile. Every visited node is bracketed by
 * begin and end, which record the span of output lines it produced. Bodies of simple tags and
 * fragment attributes are registered during the walk and emitted later as one inner fragment class
 * by genFragments. Classic tags that can stand alone are queued and emitted later as private
 * methods by genStandAloneTag. Errors are collected in the log, and any error deletes the file and
 * raises a ParseException.
 */
package com.fensalor.web.jsp.generator;

import com.fensalor.util.ASCIIWriter;
import com.fensalor.util.IndentationWriter;
import com.fensalor.util.Utils;
import com.fensalor.web.jsp.parser.ParseException;
import com.fensalor.web.jsp.runtime.JspContextWrapper;
import com.fensalor.web.jsp.runtime.JspRuntime;
import com.fensalor.web.jsp.runtime.PageContextBase;
import com.fensalor.web.jsp.runtime.PageContextImpl;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.tree.NodeListCreator;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.jsp.util.TargetLocation;
import com.fensalor.web.resources.Resources;

import java.io.BufferedOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.el.ELException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspIdConsumer;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

import org.operamasks.el.eval.Coercion;
import org.operamasks.el.parser.ELNode;
import org.operamasks.el.parser.Parser;

/**
 * An abstract visitor that holds per-run state: the output writer, the fragment list, the method
 * nesting stack, the stand-alone tag queue and the name counters. Because of this state, one
 * instance produces one compilation unit. Subclasses must supply genPageBegin, genPageEnd and
 * isTagFile. They also decide where the protected gen* helpers are called inside the class body.
 */
abstract class JspGeneratorVisitor extends Node.Visitor
{
    /**
     * Fully qualified runtime class names. They are pasted into the generated source, so the
     * emitted code does not depend on the imports.
     */
    static final String JSP_RUNTIME = JspRuntime.class.getName();
    static final String PAGE_CONTEXT_BASE = PageContextBase.class.getName();
    static final String PAGE_CONTEXT_IMPL = PageContextImpl.class.getName();
    static final String JSP_CONTEXT_WRAPPER = JspContextWrapper.class.getName();
    /**
     * Name of the inner fragment class. It is used in the "new" expressions of genSimpleTag and
     * genSetTagAttribute, but genFragments writes the class header with the same name as a
     * literal, so both places must change together.
     */
    static final String FRAGMENT_TYPE = "_JSPX_JspFragment";
    /**
     * Size threshold in template characters: a data file is kept only when the text is longer than
     * 16 * 1024 = 16384 characters.
     */
    static final int MAX_STRING_LENGTH = 16 * 1024;

    protected JspCompilationContext context;
    protected Node.Root root;
    protected CharBuffer templateText;
    protected Log log;
    /**
     * Created in generate() before the tree is visited. Every visit and gen method writes through
     * it and reads its line number, so none of them can run outside generate().
     */
    protected IndentationWriter out;
    /**
     * Flat list of the tree's nodes, built by makeNodeList with type -1. collectImports,
     * genDeclarations and declareTagHandlers scan it instead of walking the tree again.
     */
    protected List<Node> nodeList;
    protected List<String> imports;
    /**
     * Null while code for the main class is written, and FRAGMENT_TYPE while genFragments runs. It
     * is passed along with each recorded target line so that lines inside the inner class are kept
     * apart.
     */
    protected String currentInnerClass;
    /**
     * Nodes whose bodies become fragment methods. A node's index in this list is the discriminator
     * the generated fragment switches on.
     */
    protected List<Node> fragments = Utils.newList();
    protected FunctionMapperGenerator fnMapperGen;
    /**
     * A true entry is pushed when a stand-alone tag method is opened and popped when it is closed.
     * A call site emitted while the stack top is true is inside a boolean method and must write
     * "return false;" rather than "return;".
     */
    protected Stack<Boolean> level = new Stack<Boolean>();
    private static final String NS_PLUGIN_URL = "http://java.sun.com/products/plugin/";
    private static final String IE_PLUGIN_URL = "http://java.sun.com/products/plugin/1.2.2/jinstall-1_2_2-win.cab#Version=1,2,2,0";
    private static final String IE_CLASSID = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";
    /**
     * Collects consecutive literal pieces of element markup, so that a run of constants becomes a
     * single out.write call.
     */
    private StringBuffer elementBuf = new StringBuffer();
    /**
     * Tags whose code is emitted later as separate methods. generateTagMethodRefrence appends to
     * it and genStandAloneTag drains it.
     */
    List<Node.Tag> standAloneTagList = new ArrayList<Node.Tag>();
    /**
     * Counters appended to temporary and tag variable names, which keeps every name unique within
     * the generated class.
     */
    private int tempVariableCounter = 0;
    private int tagVariableCounter = 0;

    /**
     * Only copies the tree, the template text and the log from the context; the output writer is
     * not created until generate().
     */
    JspGeneratorVisitor(JspCompilationContext context) {
        this.context = context;
        this.root = context.getTree();
        this.templateText = context.getTemplateText();
        this.log = context.getLog();
    }

    /**
     * The order of steps matters. nodeList must exist before collectImports, and both the imports
     * and fnMapperGen must exist before generate(root), because visiting EL code applies the
     * function mapper.
     */
    public void generate() throws IOException {
        nodeList = Utils.newList();
        makeNodeList(root, -1, nodeList);
        // The data file flag stays set only when it was already requested and the text is long.
        // For example, 20000 characters with a data file requested keeps it true, while 1000
        // characters turns it off and the text is inlined.
        if (context.useDataFile() && templateText.length() > MAX_STRING_LENGTH) {
            context.setUseDataFile(true);
        } else {
            context.setUseDataFile(false);
        }
        imports = collectImports();
        createFunctionMapperGenerator();
        File file = context.getFile(".java");
        // The IndentationWriter counts output lines, and getLineNumber() on it drives all target
        // line bookkeeping in begin and end.
        out = new IndentationWriter(
            new ASCIIWriter(new BufferedOutputStream(new FileOutputStream(file))));
        // On an I/O or runtime failure the partly written file is closed and deleted before the
        // exception is rethrown. Failures during that cleanup are swallowed so that the original
        // exception is the one that propagates.
        try {
            generate(root);
            out.close();
        } catch (IOException ex) {
            try { out.close(); file.delete(); } catch (Exception ignore) {}
            throw ex;
        } catch (RuntimeException ex) {
            try { out.close(); file.delete(); } catch (Exception ignore) {}
            throw ex;
        }
        // Errors are logged, not thrown, during visiting. So the output can be complete and still
        // be invalid; in that case the file is removed and all logged messages travel in the
        // ParseException.
        if (log.nerrors() > 0) {
            file.delete();
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR"), log.getLoggedMessages());
        }

        // clear the target location lists that only have single line.
        for (Node node : nodeList) {
            // An explicit Iterator is used so that entries can be removed during the walk without
            // a ConcurrentModificationException. A location is dropped when its start and end
            // target lines are equal.
            for (Iterator i = node.getTargetLocations().iterator(); i.hasNext(); ) {
                TargetLocation loc = (TargetLocation) i.next();
                if (loc.getTargetStartLine() == loc.getTargetEndLine()) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Each pass takes the head of the queue, emits its method and only then removes it. Generating
     * that method can queue further nested stand-alone tags at the tail, so the size is read again
     * on every pass, and the loop ends only once nothing new was queued.
     */
    protected void genStandAloneTag() throws IOException {
        int size = standAloneTagList.size();
        while (size > 0) {
            Node.Tag tag = standAloneTagList.get(0);
            generateTag(tag, true);
            standAloneTagList.remove(tag);
            size = standAloneTagList.size();
        }
    }

    /**
     * Starts with four wildcard packages, then adds page import attributes and the unqualified
     * class names used by custom tags and useBean. Duplicates are skipped throughout.
     */
    private List<String> collectImports() {
        List<String> list = Utils.newList();
        list.add("javax.servlet.*");
        list.add("javax.servlet.http.*");
        list.add("javax.servlet.jsp.*");
        list.add("java.util.*");

        ClassLoader loader = context.getClassLoader();
        for (Node node : nodeList) {
            switch (node.getType()) {
            case Node.ROOT:
                // The import attribute is split on commas, each token is trimmed, trailing
                // semicolons are stripped, and empty tokens are dropped. For example, "java.io.*;
                // , java.net.URL" yields "java.io.*" and "java.net.URL".
                String imports = node.getAttribute("import", "");
                StringTokenizer tokenizer = new StringTokenizer(imports, ",");
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken().trim();
                    while (token.endsWith(";"))
                        token = token.substring(0, token.length() - 1);
                    if (token.length() != 0 && !list.contains(token))
                        list.add(token);
                }
                break;
            // EXTENSION_TAG nodes are Node.Tag: the handler class and the scripting variable
            // classes may need imports.
            case Node.EXTENSION_TAG:
                Node.Tag tag = (Node.Tag)node;
                addImport(list, loader, tag.getTagInfo().getTagClassName());
                // Each scripting variable class of the tag is offered as an import too, so a
                // declared variable type written by syncVariables can resolve.
                VariableInfo[] vars = tag.getVariableInfos();
                for (VariableInfo var : vars) {
                    addImport(list, loader, var.getClassName());
                }
                break;
            // Both the declared type and the instantiated class of a bean may be simple names that
            // need an import.
            case Node.JSP_USEBEAN:
                addImport(list, loader, node.getAttribute("type"));
                addImport(list, loader, node.getAttribute("class"));
                break;
            }
        }
        return list;
    }

    /**
     * Names with a dot after the first character are skipped, since they are already qualified;
     * null names and duplicates are skipped as well. A simple name is added only if the context
     * class loader can load it, and a ClassNotFoundException silently leaves it out. For example,
     * "java.util.Date" is skipped, while "Foo" is added if Foo loads.
     */
    private void addImport(List<String> list, ClassLoader loader,
            String fqn) {
        if (fqn == null || fqn.indexOf('.') > 0)
            return;
        if (list.contains(fqn))
            return;
        try {
            loader.loadClass(fqn);
            list.add(fqn);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Walks one sibling chain, bracketing each visit with begin and end so that every node gets
     * its own output line span. Deeper levels are reached only when a visit method calls this
     * again for its children.
     */
    protected void generate(Node child) throws IOException {
        for (; child != null; child = child.getNextSibling()) {
            begin(child);
            child.accept(this);
            end(child);
        }
    }

    protected void setCurrentInnerClass(String name) {
        this.currentInnerClass = name;
    }

    protected String getCurrentInnerClass() {
        return currentInnerClass;
    }

    /**
     * Suspends the parent's target line span at the current output line and then starts the
     * child's span. As a result, lines written by a child are not counted for the parent; end
     * resumes the parent once the child is done.
     */
    protected void begin(Node node) {
        Node parent = node.getParent();
        if (parent != null)
            parent.suspendTargetLine(currentInnerClass, out.getLineNumber());
        node.setTargetStartLine(currentInnerClass, out.getLineNumber());
    }

    /**
     * Variant for tags: when isMethod is true, the parent's span is left alone. The method's code
     * is emitted from the stand-alone queue, apart from the parent's own code.
     */
    private void begin(Node.Tag node, boolean isMethod) {
        Node parent = node.getParent();
        if (parent != null && !isMethod)
            parent.suspendTargetLine(currentInnerClass, out.getLineNumber());
        node.setTargetStartLine(currentInnerClass, out.getLineNumber());
    }

    /**
     * Closes the node's span at the current output line and resumes the parent's span. This must
     * pair with begin, or the parent keeps a suspended span.
     */
    protected void end(Node node) {
        node.setTargetEndLine(out.getLineNumber());
        Node parent = node.getParent();
        if (parent != null)
            parent.resumeTargetLine(currentInnerClass, out.getLineNumber());
    }

    /**
     * Tag variant of end. As in the matching begin, the parent is resumed only when the tag is not
     * being written as a separate method.
     */
    private void end(Node.Tag node, boolean isMethod) {
        node.setTargetEndLine(out.getLineNumber());
        Node parent = node.getParent();
        if (parent != null && !isMethod)
            parent.resumeTargetLine(currentInnerClass, out.getLineNumber());
    }

    /**
     * The page frame from the subclass wraps the code of all top-level nodes.
     */
    public void visit(Node.Root node) throws IOException {
        genPageBegin();
        generate(node.getFirstChild());
        genPageEnd();
    }

    protected abstract void genPageBegin() throws IOException;
    protected abstract void genPageEnd() throws IOException;

    /**
     * Does nothing when the page declares no EL functions, which leaves fnMapperGen null. Each
     * function's class and parameter types are resolved with the context class loader. A missing
     * class or method is logged and that function is skipped, so the generator can exist even when
     * every lookup failed.
     */
    private void createFunctionMapperGenerator() {
        List functions = root.getFunctions();
        if (functions == null || functions.isEmpty())
            return;
        fnMapperGen = new FunctionMapperGenerator();
        for (Object e : functions) {
            Function fn = (Function)e;
            Class klass = null;
            Method m = null;
            Class[] types = null;
            try {
                klass = Utils.findClass(fn.getFunctionClass(), context.getClassLoader());
                String[] params = fn.getParameters();
                // Parameter types are resolved in declaration order, because getMethod needs them
                // in that exact order to find the overload.
                types = new Class[params.length];
                for (int i = 0; i < params.length; i++)
                    types[i] = Utils.findClass(params[i], context.getClassLoader());
                m = klass.getMethod(fn.getMethodName(), types);
            } catch (ClassNotFoundException ex) {
                log.error(null, "ERR_CLASS_NOT_FOUND", ex.getMessage());
            } catch (NoSuchMethodException ex) {
                log.error(null, "EL_FN_METHOD_NOT_FOUND", fn.getName());
            }
            // The method is non-null only when the class and method lookups both succeeded.
            if (m != null) {
                fnMapperGen.addFunction(fn.getPrefix(),
                    fn.getName(), klass, fn.getMethodName(), types);
            }
        }
    }

    protected FunctionMapperGenerator getFunctionMapperGenerator() {
        return fnMapperGen;
    }

    /**
     * The generated variable name is offered only when a mapper will be emitted; otherwise callers
     * get null.
     */
    protected String getFunctionMapperVar() {
        return fnMapperGen == null ? null : "_jspx_fnMapper";
    }

    protected void genFunctionMapper() throws IOException {
        if (fnMapperGen != null)
            fnMapperGen.generate(out);
    }

    /**
     * The discriminator is the list position before the add. The first registered node gets 0 and
     * the second gets 1, matching the _jspx_invoke_<n> method numbering in genFragments.
     */
    protected int registerFragment(Node node) {
        int discriminator = fragments.size();
        fragments.add(node);
        return discriminator;
    }

    /**
     * Emits nothing when no fragments were registered. Otherwise it writes one inner class holding
     * the page context, a discriminator and the parent tag, one invoke method per fragment, and an
     * invoke(Writer) that dispatches on the discriminator.
     */
    protected void genFragments() throws IOException {
        if (fragments.size() == 0)
            return;

        // Custom tags inside fragment bodies are gathered first, so that declareTagHandlers can
        // give each one a variable name before its code is emitted.
        List tagList = Utils.newList();
        for (Object e : fragments) {
            Node node = (Node)e;
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                makeNodeList(child, Node.EXTENSION_TAG, tagList);
        }

        // Tag files run with a context wrapper, pages with the page context implementation. The
        // constructor casts the incoming JspContext to this type.
        String pageContextClass = context.isTagFile() ? JSP_CONTEXT_WRAPPER : PAGE_CONTEXT_IMPL;
        // From here until the reset at the end of the method, target lines are recorded against
        // the inner class.
        setCurrentInnerClass(FRAGMENT_TYPE);
        context.addInnerClass(FRAGMENT_TYPE);
        // The class name is written literally here and must stay equal to FRAGMENT_TYPE.
        out.plnI("private class _JSPX_JspFragment extends javax.servlet.jsp.tagext.JspFragment {");
        out.pln("private " + pageContextClass + " _jspx_pageContext;");
        out.pln("private int _jspx_discriminator;");
        out.pln("private javax.servlet.jsp.tagext.JspTag _jspx_parentTag;");
        // When template text lives in a table, fragment code writes text through
        // _jspx_templatetext, so the array is handed in through the constructor.
        if (context.useDataFile() || context.useCharArray()) {
            out.pln("private char[] _jspx_templatetext;");
        }
        declareTagHandlers(tagList, "private ");
        out.pln();

        out.p("public _JSPX_JspFragment(javax.servlet.jsp.JspContext jspContext, int discriminator, javax.servlet.jsp.tagext.JspTag parentTag");
        if (context.useDataFile() || context.useCharArray()) {
            out.p(", char[] templatetext");
        }
        out.plnI(") {");
        out.pln("this._jspx_pageContext = (" + pageContextClass + ")jspContext;");
        out.pln("this._jspx_discriminator = discriminator;");
        out.pln("this._jspx_parentTag = parentTag;");
        if (context.useDataFile() || context.useCharArray()) {
            out.pln("this._jspx_templatetext = templatetext;");
        }
        out.Opln("}");
        out.pln();

        // The size is read on every pass. Generating a fragment's body can register nested
        // fragments, which are appended and then emitted by later passes of this same loop.
        for (int i = 0; i < fragments.size(); i++) {
            Node node = fragments.get(i);
            assert node.isScriptless();

            out.plnI("private void _jspx_invoke_" + i + "(JspWriter out, java.util.List __tagList) throws Throwable {");
            // A plain (non-action) attribute fragment just prints its translated value as an
            // Object. Tag bodies and action attributes generate their child nodes instead.
            if (node.isType(Node.ATTRIBUTE) && !((Node.Attribute)node).isAction()) {
                begin(node);
                out.pln("out.print(" + translateAttribute(node, (Node.Attribute)node, Object.class) + ");");
                end(node);
            } else {
                generate(node.getFirstChild());
            }
            out.Opln("}");
            out.pln();
        }

        // With a writer, output is redirected through pushBody and restored in the finally block.
        // With null, the fragment writes to the context's current out.
        out.plnI("public final void invoke(java.io.Writer writer) throws javax.servlet.jsp.JspException, java.io.IOException {");
        out.pln("java.util.List __tagList = new java.util.ArrayList();");
        out.pln("javax.servlet.jsp.JspWriter out;");
        out.plnI("if (writer != null) {");
        out.pln("out = this._jspx_pageContext.pushBody(writer);");
        out.OplnI("} else {");
        out.pln("out = this._jspx_pageContext.getOut();");
        out.Opln("}");
        out.plnI("try {");
        // The dispatch form follows the fragment count: one fragment is a direct call, two use
        // if/else, and more use a switch. For example, three fragments give cases 0, 1 and 2.
        if (fragments.size() == 1) {
            out.pln("_jspx_invoke_0(out, __tagList);");
        } else if (fragments.size() == 2) {
            out.plnI("if (this._jspx_discriminator == 0) {");
            out.pln("_jspx_invoke_0(out, __tagList);");
            out.OplnI("} else {");
            out.pln("_jspx_invoke_1(out, __tagList);");
            out.Opln("}");
        } else {
            out.plnI("switch (this._jspx_discriminator) {");
            for (int i = 0; i < fragments.size(); i++) {
                out.OplnI("case " + i + ": ");
                out.pln("_jspx_invoke_" + i + "(out, __tagList);");
                out.pln("break;");
            }
            out.Opln("}");
        }
        // JspException and IOException pass through unchanged; any other Throwable is wrapped so
        // that invoke can keep its declared throws clause.
        out.OplnI("} catch (javax.servlet.jsp.JspException ex) {");
        out.pln("throw ex;");
        out.OplnI("} catch (java.io.IOException ex) {");
        out.pln("throw ex;");
        out.OplnI("} catch (java.lang.Throwable ex) {");
        out.pln("throw new javax.servlet.jsp.JspException(ex);");
        out.OplnI("} finally {");

        // Placed in the finally block so that handlers collected in __tagList are released even
        // when a fragment throws.
        releaseTagHandlers(tagList);
        out.pln("if (writer != null) this._jspx_pageContext.popBody();");
        out.Opln("}");
        out.Opln("}");
        out.pln();

        out.plnI("public final JspContext getJspContext() {");
        out.pln("return this._jspx_pageContext;");
        out.Opln("}");
        out.Opln("}");
        out.pln();
        setCurrentInnerClass(null);
    }

    /**
     * Records the current time in the context as the compile time, then emits static accessors for
     * the compile time, the source's last modification time and its checksum as long literals with
     * an L suffix. The dependency accessor returns a static array of the context's dependencies,
     * or null when there are none.
     */
    protected void genDependencies() throws IOException {
        long compileTime = System.currentTimeMillis();
        context.setCompileTime(compileTime);
        out.plnI("public static final long _jspx_getCompileTime() {");
        out.pln("return " + compileTime + "L;");
        out.Opln("}");
        out.pln();

        out.plnI("public static final long _jspx_getJspFileLastModifyTime() {");
        out.pln("return " + context.getCompileFileLastModifyTime() + "L;");
        out.Opln("}");
        out.pln();

        out.plnI("public static final long _jspx_checkSum() {");
        out.pln("return " + context.getCompileFileCheckSum() + "L;");
        out.Opln("}");
        out.pln();

        String[] dependents = context.getDependencies();
        if (dependents != null) {
            // Entries are separated by ", " and a line break. For example, two dependencies give
            // "a", then "b" on the next line, then the closing "};".
            out.plnI("private static final String[] _jspx_dependencies = {");
            for (int i = 0; i < dependents.length; i++) {
                if (i > 0)
                    out.pln(", ");
                enquote(out, dependents[i]);
            }
            out.pln();
            out.Opln("};");
            out.plnI("public static final String[] _jspx_getDependencies() {");
            out.pln("return _jspx_dependencies;");
            out.Opln("}");
        } else {
            out.plnI("public static final String[] _jspx_getDependencies() {");
            out.pln("return null;");
            out.Opln("}");
        }
        out.pln();
    }

    /**
     * In data file mode, it emits a synchronized loader that reads "<base>.dat" as a class
     * resource with readUTF and caches the array in a SoftReference, so the array can be collected
     * and read again. In char array mode, it embeds the whole text as a static array. In neither
     * mode nothing is emitted, and visit(Text) inlines the literals.
     */
    protected void genTemplateTextTable() throws IOException {
        if (context.useDataFile()) {
            String dataFileName = context.getBaseName() + ".dat";
            out.pln("private java.lang.ref.SoftReference _jspx_text_table;");
            out.plnI("private synchronized final char[] _jspx_read_text_table()");
            out.pln("throws javax.servlet.jsp.JspException");
            out.OplnI("{");
            out.pln("char[] cb = (_jspx_text_table == null) ? null : (char[])_jspx_text_table.get();");
            out.plnI("if (cb == null) {");
            out.plnI("try {");
            out.pln("java.io.InputStream in = new java.io.BufferedInputStream(getClass().getResourceAsStream(\"" + dataFileName + "\"));");
            out.plnI("try {");
            out.pln("cb = " + JSP_RUNTIME + ".readUTF(in);");
            out.pln("_jspx_text_table = new java.lang.ref.SoftReference(cb);");
            out.OplnI("} finally {");
            out.pln("in.close();");
            out.Opln("}");
            out.OplnI("} catch (java.io.IOException e) {");
            out.pln("throw new javax.servlet.jsp.JspException(e);");
            out.Opln("}");
            out.Opln("}");
            out.pln("return cb;");
            out.Opln("}");
            out.pln();
        } else if (context.useCharArray()) {
            // The text is split into literals of 50 characters joined by "+", which keeps
            // generated lines short. For example, 120 characters become literals of 50, 50 and 20,
            // and an empty text becomes new char[0].
            char[] buf = templateText.getValue();
            int len = templateText.length();
            out.p("private static final char _jspx_text_table[] = ");
            if (len != 0) {
                out.plnI("(");
                final int CHARS_IN_LINE = 50;
                for (int i = 0; i < len; i += CHARS_IN_LINE) {
                    // Once 50 or fewer characters remain, the last literal is written without a
                    // trailing "+" and the loop ends.
                    if (len - i <= CHARS_IN_LINE) {
                        enquote(out, buf, i, len - i);
                        out.pln();
                        break;
                    }
                    enquote(out, buf, i, CHARS_IN_LINE);
                    out.pln(" +");
                }
                out.pln(").toCharArray();");
                out.O();
            } else {
                out.pln("new char[0];");
            }
            out.pln();
        }
    }

    /**
     * Applies only to XML-syntax sources. An explicit omit-xml-declaration attribute wins. Failing
     * that, tag files omit the declaration, documents without jsp:root emit it, and documents with
     * jsp:root omit it.
     */
    protected void genEmitXmlProlog() throws IOException {
        if (!context.isXmlFormed())
            return;

        boolean omitXmlDecl;
        Node.JspOutput jspOutput = root.getJspOutput();
        if (jspOutput != null && jspOutput.getAttribute("omit-xml-declaration") != null) {
            omitXmlDecl = jspOutput.omitXmlDecl;
        } else if (context.isTagFile()) {
            omitXmlDecl = true;
        } else if (root.getJspRoot() == null) {
            omitXmlDecl = false;
        } else {
            omitXmlDecl = true;
        }

        if (!omitXmlDecl)
            out.pln("out.write(\"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\n\");");

        // A DOCTYPE is written only when doctype-system is given, and a root element name is then
        // required. PUBLIC is used when doctype-public is present, SYSTEM otherwise.
        if (jspOutput != null && jspOutput.getAttribute("doctype-system") != null) {
            String rootElement = jspOutput.getAttribute("doctype-root-element");
            String doctypeSystem = jspOutput.getAttribute("doctype-system");
            String doctypePublic = jspOutput.getAttribute("doctype-public");

            assert rootElement != null;
            String quotedSystem = getQuotedString(doctypeSystem);
            // getQuotedString applies Java escaping, and its outer quotes are cut off so the text
            // can sit inside the larger literal. For example, the value a"b becomes a\"b.
            String system = quotedSystem.substring(1, quotedSystem.length() - 1);

            out.p("out.write(\"<!DOCTYPE " + rootElement);
            if (doctypePublic != null) {
                String quotedPublic = getQuotedString(doctypePublic);
                String publicVal = quotedPublic.substring(1, quotedPublic.length() - 1);
                out.pln(" PUBLIC \\\"" + publicVal + "\\\" \\\"" + system + "\\\">\\n\");");
            } else {
                out.pln(" SYSTEM \\\"" + system + "\\\">\\n\");");
            }
        }
    }

    /**
     * Zero-length nodes are skipped, and so are nodes for which isEmpty() holds when directive
     * whitespace trimming is on. In table mode, only an offset and a length into
     * _jspx_templatetext are written. Otherwise the text becomes one out.write literal per source
     * line.
     */
    public void visit(Node.Text node) throws IOException {
        int start = node.getTextBegin();
        int len = node.getTextLength();
        if (len == 0)
            return;
        if (context.trimDirectiveWhitespaces() && node.isEmpty())
            return;
        if (context.useDataFile() || context.useCharArray()) {
            out.pln("out.write(_jspx_templatetext, " + start + ", " + len + ");");
        } else {
            char[] buf = templateText.getValue();
            // Each pass ends its chunk just after the first line break, so "ab\r\ncd" is written
            // as "ab\r\n" and then "cd".
            while (len > 0) {
                int end = start + len;
                for (int i = start; i < end; i++) {
                    if (buf[i] == '\r') {
                        // A carriage return followed by a line feed is kept in one chunk, so a
                        // CRLF pair is never split.
                        if (i + 1 < end && buf[i + 1] == '\n')
                            i++;
                        end = i + 1;
                        break;
                    } else if (buf[i] == '\n') {
                        end = i + 1;
                        break;
                    }
                }
                out.p("out.write(");
                enquote(out, buf, start, end - start);
                out.pln(");");
                len -= end - start;
                start = end;
            }
        }
    }

    /**
     * The scripting expression is pasted verbatim as the print argument; no Java checking happens
     * here.
     */
    public void visit(Node.Expression node) throws IOException {
        out.pln("out.print(" + node.getScript() + ");");
    }

    /**
     * Scriptlet code is copied unchanged into the method body.
     */
    public void visit(Node.Scriptlet node) throws IOException {
        out.pln(node.getScript());
    }

    /**
     * The expression is parsed at generation time only to report syntax errors and to apply the
     * function mapper; the parsed tree is not emitted. A bad expression is logged, and no output
     * statement is written for it. At run time the raw string is evaluated again through the page
     * context and coerced to String.
     */
    public void visit(Node.EL node) throws IOException {
        try {
            ELNode expr = Parser.parse(node.getScript(), context.isEliteKeywordsAllow());
            expr.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(node.getLocation(), "JSP_ERROR_IN_EL",
                ex.getMessage());
            return;
        }
        out.p("out.write((java.lang.String)_jspx_pageContext.evaluateExpression(");
        enquote(out, node.getScript());
        out.pln(", java.lang.String.class));");
    }

    /**
     * Declarations belong at class level, so they are emitted from nodeList by genDeclarations
     * rather than in the body flow.
     */
    public void visit(Node.Declaration node) {
        // Done in genDeclarations();
    }

    /**
     * Emits every declaration in the page at the current position of the writer, and begin and end
     * give each one its own line span.
     */
    protected void genDeclarations() throws IOException {
        for (Node node : nodeList) {
            if (node.isType(Node.DECLARATION)) {
                begin(node);
                out.pln(((Node.Declaration)node).getScript());
                end(node);
            }
        }
    }

    /**
     * An action-valued page attribute must be generated first, because translateAttribute returns
     * the temporary variable that this step creates. The flush value is pasted in as text and
     * defaults to false.
     */
    public void visit(Node.Include node) throws IOException {
        Node.Attribute page = node.getAttributeNode("page");
        String flush = node.getAttribute("flush", "false");
        if (page.isAction())
            genAttributeAction(page);
        String pageVal = translateAttribute(node, page, String.class);
        String params = genParams(node.getFirstChild(), pageVal);
        out.pln("_jspx_pageContext.include(" + pageVal + params + ", " + flush + ");");
    }

    /**
     * The if (true) wrapper keeps the statements emitted after the forward reachable, since Java
     * rejects statements that follow an unconditional return or throw. Pages return from the
     * service code; tag files throw SkipPageException instead.
     */
    public void visit(Node.Forward node) throws IOException {
        out.plnI("if (true) {");
        Node.Attribute page = node.getAttributeNode("page");
        if (page.isAction())
            genAttributeAction(page);
        String pageVal = translateAttribute(node, page, String.class);
        String params = genParams(node.getFirstChild(), pageVal);
        out.pln("_jspx_pageContext.forward(" + pageVal + params + ");");
        if (!context.isTagFile())
            out.pln("return;");
        else
            out.pln("throw new javax.servlet.jsp.SkipPageException();");
        out.Opln("}");
    }

    /**
     * Builds the query string appended to the page expression. "?" starts it unless the page
     * expression already holds a "?"; later params use "&". Values are URL-encoded with the
     * request's encoding, or ISO-8859-1 when it has none. Only JSP_PARAM children are used.
     */
    protected String genParams(Node child, String pageVal) throws IOException {
        StringBuffer buf = new StringBuffer();
        // The check looks at the Java source of the page expression. For example, a literal
        // "/a.jsp?x=1" already contains "?", so every parameter is joined with "&".
        boolean needQuestion = pageVal.indexOf("?") == -1;
        for (; child != null; child = child.getNextSibling()) {
            if (!child.isType(Node.JSP_PARAM))
                continue;
            String name = child.getAttribute("name");
            Node.Attribute value = child.getAttributeNode("value");
            if (value.isAction())
                genAttributeAction(value);
            // Each piece starts with " + \"" so that it continues the page expression. For
            // example, page "a.jsp" with n=v produces pageVal + "?n=" + URLEncoder.encode("v",
            // encoding).
            buf.append(needQuestion && buf.length() == 0 ? " + \"?" : " + \"&");
            buf.append(name);
            buf.append("=");
            if (value.isStaticValue()) {
                buf.append("\" + java.net.URLEncoder.encode(");
                buf.append("");
                buf.append(getQuotedString(value.getValue()));
                buf.append(",request.getCharacterEncoding()==null ? \"ISO-8859-1\": request.getCharacterEncoding()");
                buf.append(")");
            } else {
                buf.append("\" + java.net.URLEncoder.encode(");
                buf.append("");
                // A dynamic value is passed through Utils.valueOf before encoding, so the encoder
                // receives a String.
                buf.append("com.fensalor.util.Utils.valueOf(" + translateAttribute(child, value, String.class) + ")");
                buf.append(",request.getCharacterEncoding()==null ? \"ISO-8859-1\": request.getCharacterEncoding()");
                buf.append(")");
            }
        }
        return buf.toString();
    }

    /**
     * The id and scope select a scoped attribute, and the type falls back to the class. The bean
     * is created with Beans.instantiate when beanName is given, or with a no-argument constructor
     * otherwise. The body of the action runs only when a new bean was created. Without either way
     * to create a bean, the generated code throws InstantiationException if the attribute is
     * missing.
     */
    public void visit(Node.UseBean node) throws IOException {
        String id = node.getAttribute("id");
        String scope = getScopeString(node, "scope");
        String type = node.getAttribute("type");
        String clazz = node.getAttribute("class");
        Node.Attribute beanName = node.getAttributeNode("beanName");
        if (beanName != null && beanName.isAction())
            genAttributeAction(beanName);

        // One of class and type must be given.
        assert(clazz != null || type != null);
        // Cannot use both beanName and class.
        assert(clazz == null || beanName == null);

        if (type == null)
            type = clazz;
        String bean = null;
        if (beanName != null) {
            String beanNameValue = translateAttribute(node, beanName, String.class);
            bean = "java.beans.Beans.instantiate(this.getClass().getClassLoader(), " + beanNameValue + ")";
        } else if (clazz != null) {
            bean = "new " + clazz + "()";
        }

        // Scriptless pages get no Java local variable, because no script can refer to it; only the
        // scoped attribute is checked and set.
        if (root.isScriptless()) {
            out.plnI("if (_jspx_pageContext.getAttribute(\"" + id + "\", " + scope + ") == null) {");
            if (bean != null) {
                out.pln("_jspx_pageContext.setAttribute(\"" + id
                    + "\", " + bean + ", " + scope + ");");
                generate(node.getFirstChild());
            } else {
                out.pln("throw new java.lang.InstantiationException(\"Bean not found within scope\");");
            }
            out.Opln("}");
        } else {
            // Scripting pages declare a local of the given type, so later scriptlets can use the
            // bean by its id.
            out.pln(type + " " + id + " = (" + type + ")"
                + "_jspx_pageContext.getAttribute(\"" + id + "\", " + scope + ");");
            out.plnI("if (" + id + " == null) {");
            if (bean != null) {
                out.pln(id + " = (" + type + ")" + bean + ";");
                out.pln("_jspx_pageContext.setAttribute(\"" + id
                    + "\", " + id + ", " + scope + ");");
                generate(node.getFirstChild());
            } else {
                out.pln("throw new java.lang.InstantiationException(\"Bean not found within scope\");");
            }
            out.Opln("}");
        }
    }

    /**
     * The bean is found by name and the property is read at run time, so nothing about the bean's
     * type is checked here.
     */
    public void visit(Node.GetProperty node) throws IOException {
        String beanName = node.getAttribute("name");
        String property = node.getAttribute("property");
        out.pln("out.print(" + JSP_RUNTIME + ".getProperty("
            + "_jspx_pageContext, \"" + beanName + "\", \"" + property + "\"));");
    }

    /**
     * When neither param nor value is given, param defaults to the property name. So
     * property="age" produces setProperty(ctx, "bean", "age", "age"), which is read from the
     * request. A property of "*" sets every matching property at once, and a value is converted at
     * run time.
     */
    public void visit(Node.SetProperty node) throws IOException {
        String beanName = node.getAttribute("name");
        String property = node.getAttribute("property");
        String param = node.getAttribute("param");
        Node.Attribute value = node.getAttributeNode("value");
        if (value != null && value.isAction())
            genAttributeAction(value);

        // Cannot have both param and value.
        assert(param == null || value == null);

        if (param == null && value == null)
            param = property;

        if (property.equals("*")) {
            out.pln(JSP_RUNTIME + ".setProperties("
                + "_jspx_pageContext, " + "\"" + beanName + "\");");
        } else if (param != null) {
            out.pln(JSP_RUNTIME + ".setProperty("
                + "_jspx_pageContext, \"" + beanName + "\", \"" + property
                + "\", \"" + param + "\");");
        } else {
            out.pln(JSP_RUNTIME + ".setProperty("
                + "_jspx_pageContext, \"" + beanName + "\", \"" + property + "\", "
                + JSP_RUNTIME + ".convert("
                + translateAttribute(node, value, Object.class)
                + "));");
        }
    }

    /**
     * Emits the object and embed markup through out.println. Parameters from jsp:params appear
     * twice: once as PARAM elements and once as embed attributes. Attribute actions of the node
     * and of each parameter are generated first, because translateAttribute reads their temporary
     * variables.
     */
    public void visit(Node.Plugin node) throws IOException {
        String type = node.getAttribute("type");
        String code = node.getAttribute("code");
        String codebase = node.getAttribute("codebase");
        String archive = node.getAttribute("archive");
        String jreversion = node.getAttribute("jreversion");
        String name = node.getAttribute("name");
        String align = node.getAttribute("align");
        Node.Attribute width = node.getAttributeNode("width");
        Node.Attribute height = node.getAttributeNode("height");
        String hspace = node.getAttribute("hspace");
        String vspace = node.getAttribute("vspace");
        // Default plugin locations are used when the attributes are absent.
        String nspluginurl = node.getAttribute("nspluginurl", NS_PLUGIN_URL);
        String iepluginurl = node.getAttribute("iepluginurl", IE_PLUGIN_URL);

        Node paramsNode = null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.JSP_PARAMS) {
                paramsNode = child;
                break;
            }
        }

        genAttributeActions(node);
        if (paramsNode != null) {
            for (Node child = paramsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.JSP_PARAM) {
                    genAttributeActions(child);
                }
            }
        }

        // For example, type "applet" with jreversion "1.4" gives
        // "application/x-java-applet;version=1.4". Any type other than applet or bean trips the
        // assertion.
        if (type.equalsIgnoreCase("applet")) {
            type = "application/x-java-applet";
        } else if (type.equalsIgnoreCase("bean")) {
            type = "application/x-java-bean";
        } else {
            assert false;
        }
        if (jreversion != null)
            type = type + ";version=" + jreversion;

        out.p("out.println(\"<OBJECT classid=\\\"" + IE_CLASSID + "\\\"");
        out.p(" codebase=\\\"" + iepluginurl + "\\\"");
        if (align != null)
            out.p(" align=\\\"" + align + "\\\"");
        // Width and height may be expressions, so they are spliced in as string concatenations,
        // not pasted as literals.
        if (width != null)
            out.p(" width=\\\"\"+(" + translateAttribute(node, width, String.class)
                + ")+\"\\\"");
        if (height != null)
            out.p(" height=\\\"\"+(" + translateAttribute(node, height, String.class)
                + ")+\"\\\"");
        if (vspace != null)
            out.p(" vspace=\\\"" + vspace + "\\\"");
        if (hspace != null)
            out.p(" hspace=\\\"" + hspace + "\\\"");
        out.pln(">\");");
        out.pln("out.println(\"<PARAM NAME=\\\"type\\\" VALUE=\\\"" + type + "\\\">\");");
        out.pln("out.println(\"<PARAM NAME=\\\"java_code\\\" VALUE=\\\"" + code + "\\\">\");");

        if (codebase != null)
            out.pln("out.println(\"<PARAM NAME=\\\"java_codebase\\\" VALUE=\\\"" + codebase + "\\\">\");");
        if (archive != null)
            out.pln("out.println(\"<PARAM NAME=\\\"java_archive\\\" VALUE=\\\"" + archive + "\\\">\");");
        if (name != null)
            out.pln("out.println(\"<PARAM NAME=\\\"name\\\" VALUE=\\\"" + name + "\\\">\");");
        if (paramsNode != null) {
            for (Node child = paramsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.JSP_PARAM) {
                    String paramName = child.getAttribute("name");
                    Node.Attribute paramValue = child.getAttributeNode("value");
                    out.pln("out.println(\"<PARAM NAME=\\\"" + paramName + "\\\"" +
                        " VALUE=\\\"\" + " + translateAttribute(child, paramValue, String.class) + " + \"\\\">\");");
                }
            }
        }

        out.pln("out.println(\"<COMMENT>\");");
        out.p("out.println(\"<EMBED type=\\\"" + type + "\\\" ");
        if (align != null) {
            out.p("align=\\\"" + align + "\\\" ");
        }
        if (width != null) {
            out.p("width=\\\"\"+" + translateAttribute(node, width, String.class)
                + "+\"\\\" ");
        }
        if (height != null) {
            out.p("height=\\\"\"+" + translateAttribute(node, height, String.class)
                + "+\"\\\" ");
        }
        if (vspace != null) {
            out.p("vspace=\\\"" + vspace + "\\\" ");
        }
        if (hspace != null) {
            out.p("hspace=\\\"" + hspace + "\\\" ");
        }
        if (paramsNode != null) {
            for (Node child = paramsNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.JSP_PARAM) {
                    String paramName = child.getAttribute("name");
                    Node.Attribute paramValue = child.getAttributeNode("value");
                    out.p(paramName + "=\\\"\" + " +
                        translateAttribute(child, paramValue, String.class) + " + \"\\\" ");
                }
            }
        }

        out.p("pluginspage=\\\"" + nspluginurl + "\\\" ");
        out.p("java_code=\\\"" + code + "\\\" ");
        if (codebase != null) {
            out.p("java_codebase=\\\"" + codebase + "\\\" ");
        }
        if (archive != null) {
            out.p("java_archive=\\\"" + archive + "\\\" ");
        }
        if (name != null) {
            out.p("name=\\\"" + name + "\\\" ");
        }
        out.pln(">\");");
        out.pln("out.println(\"<NOEMBED>\");");
        // The children of the first JSP_FALLBACK child are generated between NOEMBED and the
        // closing tags.
        Node fallbackNode = null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.JSP_FALLBACK) {
                fallbackNode = child;
                break;
            }
        }
        if (fallbackNode != null) {
            generate(fallbackNode.getFirstChild());
        }
        out.pln("out.println(\"</NOEMBED></EMBED></COMMENT></OBJECT>\");");
    }

    /**
     * The element name can itself be an expression, so it is translated to a String expression.
     * Attribute actions must be generated before genElement reads their values.
     */
    public void visit(Node.Element node) throws IOException {
        String name = translateAttribute(node, node.getNameAttribute(), String.class);
        genAttributeActions(node);
        genElement(node, name, null);
    }

    /**
     * The tag name is a fixed literal, and the namespace declarations collected on the node are
     * written as xmlns attributes.
     */
    public void visit(Node.DocumentTemplate node) throws IOException {
        String name = getQuotedString(node.getTagName());
        genAttributeActions(node);
        genElement(node, name, node.getNamespaces());
    }

    /**
     * A value that starts and ends with a quote is treated as a literal and buffered without its
     * quotes. Anything else is an expression: the buffer is flushed first, which keeps the output
     * order, and then the expression gets its own write. For example, "\"<\"" and "\"div\"" merge
     * into one out.write("<div").
     */
    private void elementSnippet(String data) throws IOException {
        if (data.startsWith("\"") && data.endsWith("\"")) {
            elementBuf.append(data.substring(1, data.length() - 1));
        } else {
            if (elementBuf.length() != 0) {
                out.pln("out.write(\"" + elementBuf.toString() + "\");");
                elementBuf.setLength(0);
            }
            out.pln("out.write(" + data + ");");
        }
    }

    /**
     * Must run before any child code or expression is written, or buffered markup would come out
     * after it.
     */
    private void finishElement() throws IOException {
        if (elementBuf.length() != 0) {
            out.pln("out.write(\"" + elementBuf.toString() + "\");");
            elementBuf.setLength(0);
        }
    }

    /**
     * Writes "<", the name, the namespace declarations and the attributes. An empty node then
     * closes with "/>"; otherwise ">" is written, the children are generated, and "</name>"
     * follows. For example, an empty br becomes a single out.write("<br/>"). The flush before the
     * children matters because children write to out directly.
     */
    private void genElement(Node node, String name,
            Map<String, String> namespaces) throws IOException {
        elementSnippet("\"<\"");
        elementSnippet(name);
        if (namespaces != null) {
            for (Map.Entry<String, String> e : namespaces.entrySet()) {
                String prefix = e.getKey();
                String uri = e.getValue();
                // An empty prefix declares the default namespace, so the attribute name is plain
                // xmlns.
                String xmlns = (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
                // The pieces are already in escaped Java form. For example, this literal buffers `
                // xmlns=\"`, which becomes an escaped quote inside the final write call.
                elementSnippet("\" " + xmlns + "=\\\"\"");
                elementSnippet(getQuotedString(uri));
                elementSnippet("\"\\\"\"");
            }
        }
        Collection<Node.Attribute> attrs = node.getAttributes();
        for (Node.Attribute attr : attrs) {
            elementSnippet("\" " + attr.getName() + "=\\\"\"");
            elementSnippet(translateAttribute(node, attr, String.class));
            elementSnippet("\"\\\"\"");
        }
        if (node.isEmpty()) {
            elementSnippet("\"/>\"");
            finishElement();
        } else {
            elementSnippet("\">\"");
            finishElement();
            generate(node.getFirstChild());
            elementSnippet("\"</\"");
            elementSnippet(name);
            elementSnippet("\">\"");
            finishElement();
        }
    }

    /**
     * A jsp:root node produces no code of its own; only its children are generated.
     */
    public void visit(Node.JspRoot node) throws IOException {
        generate(node.getFirstChild());
    }

    /**
     * jsp:output settings are read in genEmitXmlProlog through root.getJspOutput().
     */
    public void visit(Node.JspOutput node) {
        /* Nothing to do */
    }

    public void visit(Node.JspText node) throws IOException {
        generate(node.getFirstChild());
    }

    /**
     * Declares handlers for every custom tag in the whole page.
     */
    protected boolean declareTagHandlers() throws IOException {
        return declareTagHandlers(nodeList, "");
    }

    /**
     * Gives every custom tag without a variable name a new one from makeTagVariableName, and keeps
     * names already set. Returns whether the list held any custom tag at all.
     */
    protected boolean declareTagHandlers(List<Node> list, String mod) throws IOException {
        Set<String> vars = Utils.newSet();
        for (Node node : list) {
            if (node.isType(Node.EXTENSION_TAG)) {
                Node.Tag tag = (Node.Tag)node;
                TagInfo info = tag.getTagInfo();
                String varName = tag.getVariableName();
                if (varName != null) {
                    // If there is already a variable for this tag, there is
                    // no need to declare another one.
                } else {
                    assert tag.getTagClass() != null;
                    varName = makeTagVariableName(tag);
                    tag.setVariableName(varName);
                }
                if (!vars.contains(varName)) {
                    vars.add(varName);
                }
            }
        }
        return !vars.isEmpty();
    }

    protected void releaseTagHandlers() throws IOException {
        releaseTagHandlers(nodeList);
    }

    /**
     * The emitted loop walks __tagList at run time and calls release() on each entry that is a
     * classic Tag. Simple tag handlers fail the instanceof test and are left alone.
     */
    protected void releaseTagHandlers(List<Node> list) throws IOException {
        out.pln("for (int i = 0, n = __tagList.size(); i < n; i++) {");
        out.pln("Object o = __tagList.get(i);");
        out.pln("if (o != null && (o instanceof javax.servlet.jsp.tagext.Tag)) {");
        out.pln("((javax.servlet.jsp.tagext.Tag)o).release();");
        out.pln("}");
        out.pln("}"); 
    }

    /**
     * A tag may go into its own method only if all of these hold: it is a classic tag; its
     * children are only text, EL or custom tags that qualify in turn; no attribute value contains
     * "<%"; action attribute bodies pass the same child test; no ancestor is a simple tag or a
     * fragment attribute; and it exports no scripting variable. For example, a classic tag
     * containing a scriptlet stays inline.
     */
    private boolean canTagStandAlone(Node.Tag tag) {
        boolean canStandAlone = true;

        if (SimpleTag.class.isAssignableFrom(tag.getTagClass())) {
            canStandAlone = false;
        }

        if (canStandAlone) {
            Node n = tag.getFirstChild();
            while (n != null) {
                if (n instanceof Node.Tag) {
                    canStandAlone = canTagStandAlone(((Node.Tag)n));
                    if (!canStandAlone)
                        break;
                } else if (n instanceof Node.Text || n instanceof Node.EL) {
                    // text and EL are allowed.
                } else {
                    canStandAlone = false;
                    break;
                }
                n = n.getNextSibling();
            }
        }

        if (canStandAlone) {
            Collection<Node.Attribute> attrList = tag.getAttributes();
            for (Node.Attribute attrNode : attrList) {
                // Any scriptlet marker in an attribute disqualifies the tag, because a separate
                // method would not share the page's local variables.
                if (attrNode.getValue().indexOf("<%") != -1) {
                    canStandAlone = false;
                    break;
                }
                
                if (attrNode.isAction()) {
                    Node n = attrNode.getFirstChild();
                    while (n != null) {
                        if (n instanceof Node.Tag) {
                            canStandAlone = canTagStandAlone(((Node.Tag)n));
                            if (!canStandAlone)
                                break;
                        } else if (n instanceof Node.Text || n instanceof Node.EL) {
                            // text and EL are allowed.
                        } else {
                            canStandAlone = false;
                            break;
                        }
                        n = n.getNextSibling();
                    }

                    if (!canStandAlone)
                        break;
                }
            }
        }

        // Walks all the way up. A simple tag or fragment attribute anywhere above means the code
        // would run inside the fragment class rather than the main class.
        if (canStandAlone) {
            Node parent = tag.getParent();
            while (parent != null) {
                if (parent.isType(Node.EXTENSION_TAG)) {
                    Node.Tag p = (Node.Tag)parent;
                    if (SimpleTag.class.isAssignableFrom(p.getTagClass())) {
                        canStandAlone = false;
                        break;
                    }
                } else if (parent.isType(Node.ATTRIBUTE)) {
                    Node.Attribute attr = (Node.Attribute)parent;
                    if (attr.isFragment()) {
                        canStandAlone = false;
                        break;
                    }
                }

                parent = parent.getParent();
            }
        }

        // Only the first VariableInfo entry is checked; a non-null first entry keeps the tag
        // inline.
        if (canStandAlone) {
            if (tag.getVariableInfos() != null &&
                    tag.getVariableInfos().length > 0) {
                if (tag.getVariableInfos()[0] != null)
                    canStandAlone = false;
            }
        }

        return canStandAlone;
    }

    public void visit(Node.Tag node) throws IOException {
        generateTag(node, false);
    }

    /**
     * With isMethod, a full private method is emitted. Without it, the tag is inlined when this is
     * a tag file or the tag cannot stand alone; otherwise only a call is written here and the
     * method follows later from the queue. Old target locations are cleared before the span is
     * recorded again.
     */
    private void generateTag(Node.Tag node, boolean isMethod) throws IOException {
        if (isMethod) {
            node.clearTargetLocations();
            begin(node, true);
            generateTagMethodBegin(node, isMethod);
            generateTagContent(node, isMethod);
            generateTagMethodEnd(isMethod);
            end(node, true);
        } else {
            if (isTagFile() || !canTagStandAlone(node)) {
                node.clearTargetLocations();
                begin(node, false);
                generateTagContent(node, isMethod);
                end(node, false);
            } else {
                generateTagMethodRefrence(node);
            }
        }
    }

    /**
     * The generated method returns false when doEndTag gave SKIP_PAGE. The call site then returns:
     * a plain return at top level, or return false inside another tag method. The parent argument
     * is the variable of a direct parent tag, or null. For example, a tag under a classic parent
     * named _jspx_tag_c__if_0 passes that variable.
     */
    private void generateTagMethodRefrence(Node.Tag node) throws IOException {
        out.p("if (!" + genTagMethodName(node) + "(_jspx_pageContext, ");
        if (node.getParent() instanceof Node.Tag) {
            Node.Tag p = (Node.Tag)node.getParent();
            out.pln(p.getVariableName() + ", __tagList)) {");
        } else {
            out.pln("null, __tagList)) {");
        }

        if (level.isEmpty() || !level.peek())
            out.pln("return;");
        else
            out.pln("return false;");

        out.pln("}");
        standAloneTagList.add(node);
    }

    /**
     * Closes a method opened by generateTagMethodBegin with return true and pops the matching
     * level entry.
     */
    private void generateTagMethodEnd(boolean isMethod) throws IOException {
        if (isMethod) {
            out.pln("return true;");
            out.pln("}");
            out.pln();
            level.pop();
        }
    }

    /**
     * The method takes the page context, the parent tag and the handler list, and it declares its
     * own _jspx_templatetext and out. That way, text and body code emitted inside it resolve the
     * same names as inline code. Pushing true makes nested call sites emit return false.
     */
    private void generateTagMethodBegin(Node.Tag node, boolean isMethod) throws IOException {
        if (isMethod) {
            out.p("private boolean " + genTagMethodName(node) +
                    "(com.fensalor.web.jsp.runtime.PageContextImpl _jspx_pageContext, ");
            out.p("javax.servlet.jsp.tagext.Tag __parent_tag, java.util.List __tagList");
            out.pln(") throws JspException, java.io.IOException, java.lang.Throwable {");
            if (context.useDataFile()) {
                out.pln("final char[] _jspx_templatetext = (char [])_jspx_text_table.get();");
            } else if (context.useCharArray()) {
                out.pln("final char[] _jspx_templatetext = _jspx_text_table;");
            }
            out.pln("JspWriter out = _jspx_pageContext.getOut();");
            level.push(true);
        }
    }

    /**
     * Creates the handler, records it in __tagList, injects resources if needed, sets the context,
     * registers tag file aliases, sets the parent, sets the JSP id and the attributes, and then
     * generates the body. Nested scripting variables are removed at the end.
     */
    private void generateTagContent(Node.Tag node, boolean isMethod) throws IOException {
        TagInfo info = node.getTagInfo();
        Class clazz = node.getTagClass();
        String varName = node.getVariableName();
        boolean isSimple = SimpleTag.class.isAssignableFrom(clazz);

        // Declare tag handler and set context and parent.
        out.pln(node.getTagClass().getName() + " " + varName + " = " + "new " + info.getTagClassName() + "();");
        out.pln("__tagList.add(" + varName + ");");
        if (context.getWebModule().isInjectionTarget(clazz))
            out.pln("_jspx_pageContext.injectResources(" + varName + ");");
        if (isSimple) {
            out.pln(varName + ".setJspContext(_jspx_pageContext);");
        } else {
            out.pln(varName + ".setPageContext(_jspx_pageContext);");
        }
        // For each tag file variable with both a given name and a name-from-attribute, the emitted
        // code aliases the given name to the value of that attribute on this tag. For example, it
        // emits _jspx_add_alias("nameGiven", "value of the attribute").
        if (node.isTagFile()) {
            assert isSimple;
            TagVariableInfo[] tagvars = info.getTagVariableInfos();
            for (TagVariableInfo tagvar : tagvars) {
                String nameFromAttr = tagvar.getNameFromAttribute();
                String nameGiven = tagvar.getNameGiven();
                if (nameFromAttr == null || nameGiven == null)
                    continue;
                String alias = node.getAttribute(nameFromAttr);
                assert alias != null;
                out.pln(varName + "._jspx_add_alias(" + getQuotedString(nameGiven) + ", " +
                    getQuotedString(alias) + ");");
            }
        }

        // Find the enclosing Tag, if any.
        Node.Tag tag = null;
        String parentVarName = null;
        boolean isParentSimple = false;
        boolean isParentFragment = false;
        // Looks for the nearest enclosing custom tag. Passing a fragment attribute sets
        // isParentFragment and the search continues upward. For a non-fragment attribute, the
        // extra step here plus the step below skips the tag that owns the attribute.
        Node parent = node.getParent();
        while (parent != null) {
            if (parent.isType(Node.EXTENSION_TAG)) {
                tag = (Node.Tag)parent;
                if (SimpleTag.class.isAssignableFrom(tag.getTagClass())) {
                    isParentSimple = true;
                    isParentFragment = true;
                } else {
                    parentVarName = tag.getVariableName();
                }
                break;
            } else if (parent.isType(Node.ATTRIBUTE)) {
                if (((Node.Attribute)parent).isFragment()) {
                    isParentFragment = true;
                } else {
                    // skip the tag that owns a non-fragment attribute
                    parent = parent.getParent();
                }
            }
            parent = parent.getParent();
        }
        // Under a fragment, the code sits inside the fragment class, so the parent must be read
        // from that class's _jspx_parentTag field.
        if (isParentFragment)
            parentVarName = "this._jspx_parentTag";

        // setParent is called only when an enclosing tag exists. A classic child of a simple
        // parent gets a TagAdapter, because Tag.setParent needs a Tag. Inside a separate method,
        // the parent arrives as __parent_tag.
        if (tag != null) {
            if (isSimple) {
                if (isMethod)
                    out.pln(varName + ".setParent(__parent_tag);");
                else
                    out.pln(varName + ".setParent(" + parentVarName + ");");
            } else {
                if (isParentSimple) {
                    out.pln(varName + ".setParent(new javax.servlet.jsp.tagext.TagAdapter(" +
                        "(javax.servlet.jsp.tagext.SimpleTag)" + parentVarName + "));");
                } else if (isParentFragment) {
                    out.pln(varName + ".setParent((javax.servlet.jsp.tagext.Tag)" + parentVarName + ");");
                } else if (isMethod) {
                    out.pln(varName + ".setParent(__parent_tag);");
                } else {
                    out.pln(varName + ".setParent(" + parentVarName + ");");
                }
            }
        }

        // set jsp id.
        if (JspIdConsumer.class.isAssignableFrom(clazz)) {
            out.pln(varName + ".setJspId(\"" + node.getJspId() + "\");");
        }

        // Set tag attributes
        Iterator<String> i = node.getAttributeNames().iterator();
        while (i.hasNext()) {
            String name = i.next();
            genSetTagAttribute(node, varName, name);
        }

        // Generate tag body.
        if (isSimple) {
            genSimpleTag(node, varName);
        } else {
            genClassicTag(node, varName, isMethod);
        }

        // Remove nested scripting variables before next element.
        VariableInfo[] vars = node.getVariableInfos();
        for (VariableInfo var : vars) {
            String varVar = var.getVarName();
            if (var.getScope() == VariableInfo.NESTED) {
                node.removeVariableInfo(varVar);
            }
        }
    }

    /**
     * Builds the method name from the handler variable. For example, variable _jspx_tag_c__if_3
     * gives _jspx_meth_jspx_tag_c__if_3.
     */
    private String genTagMethodName(Node.Tag node) {
        return "_jspx_meth" + node.getVariableName();
    }

    /**
     * A non-empty body becomes a registered fragment, and the handler itself is passed as the
     * fragment's parent tag. After doTag, AT_BEGIN and AT_END variables are declared and read back
     * from the context.
     */
    private void genSimpleTag(Node.Tag node, String varName) throws IOException {
        VariableInfo[] vars = node.getVariableInfos();

        if (!node.isEmpty()) {
            int discriminator = registerFragment(node);
            out.p(varName + ".setJspBody(new " + FRAGMENT_TYPE +
                "(_jspx_pageContext, " + discriminator + ", " + varName);
            if (context.useDataFile() || context.useCharArray())
                out.p(", _jspx_templatetext");
            out.pln("));");
        }
        out.pln(varName + ".doTag();");
        if (context.getWebModule().isInjectionTarget(node.getTagClass()))
            out.pln("_jspx_pageContext.destroyComponent(" + varName + ");");
        syncVariables(node, vars, true, true, VariableInfo.AT_BEGIN);
        syncVariables(node, vars, true, true, VariableInfo.AT_END);
    }

    /**
     * Emits the classic tag lifecycle: doStartTag, then the body unless SKIP_BODY, with buffered
     * body setup for BodyTag and a doAfterBody loop for IterationTag, then doEndTag, release, and
     * a SKIP_PAGE exit. A TryCatchFinally handler is wrapped in try/catch/finally, with doCatch
     * and doFinally in place of the plain release.
     */
    private void genClassicTag(Node.Tag node, String varName, boolean isMethod) throws IOException {
        Class clazz = node.getTagClass();
        String evalDoStartVar = varName + "_eval";
        VariableInfo[] vars = node.getVariableInfos();
        boolean isIterationTag = IterationTag.class.isAssignableFrom(clazz);
        boolean isBodyTag = BodyTag.class.isAssignableFrom(clazz);
        boolean isTryCatch = TryCatchFinally.class.isAssignableFrom(clazz);

        // Check whether this tag or an enclosing tag is a TryCatchFinally.
        Node tmpNode = node;
        boolean inTryCatch = false;
        // Starts at the tag itself, so inTryCatch is true when this handler or any enclosing
        // custom tag is a TryCatchFinally.
        while (tmpNode != null) {
            if (tmpNode.isType(Node.EXTENSION_TAG)) {
                Node.Tag tmpTag = (Node.Tag)tmpNode;
                Class tmpClass = tmpTag.getTagClass();
                if (TryCatchFinally.class.isAssignableFrom(tmpClass)) {
                    inTryCatch = true;
                    break;
                }
                    
            }
            tmpNode = tmpNode.getParent();
        }

        // Declare AT_BEGIN and AT_END scripting variables.
        syncVariables(node, vars, true, false, VariableInfo.AT_BEGIN);
        syncVariables(node, vars, true, false, VariableInfo.AT_END);
        // The try opens before doStartTag, so exceptions from the start, the body and the end all
        // reach doCatch.
        if (isTryCatch)
            out.plnI("try {");
        out.pln("int " + evalDoStartVar + " = " + varName + ".doStartTag();");
        syncVariables(node, vars, false, true, VariableInfo.AT_BEGIN);
        if (!node.isEmpty()) {
            out.plnI("if (" + evalDoStartVar + " != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {");
            if (isBodyTag) {
                // Under any TryCatchFinally, popBody runs in a finally block, so out is restored
                // even when the body throws.
                if (inTryCatch)
                    out.plnI("try {");
                out.plnI("if (" + evalDoStartVar + " == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED) {");
                out.pln("out = _jspx_pageContext.pushBody();");
                out.pln(varName + ".setBodyContent((javax.servlet.jsp.tagext.BodyContent)out);");
                out.pln(varName + ".doInitBody();");
                out.Opln("}");
            }
            out.plnI("do {");
            // NESTED variables are declared and read at the top of the loop body, and AT_BEGIN
            // variables are read again on each iteration, so every pass sees the latest values.
            syncVariables(node, vars, true, true, VariableInfo.NESTED);
            syncVariables(node, vars, false, true, VariableInfo.AT_BEGIN);
            generate(node.getFirstChild());
            if (isIterationTag) {
                out.Opln("} while (" + varName + ".doAfterBody() == " +
                    "javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN);");
            } else {
                out.Opln("} while (false);");
            }
            if (isBodyTag) {
                if (inTryCatch)
                    out.OplnI("} finally {");
                out.plnI("if (" + evalDoStartVar + " == javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED) {");
                out.pln("out = _jspx_pageContext.popBody();");
                out.Opln("}");
                if (inTryCatch)
                    out.Opln("}");
            }
            out.Opln("}");
        }
        out.pln(evalDoStartVar + " = " + varName + ".doEndTag();");
        if (!isTryCatch) {
            out.pln(varName + ".release();");
            if (context.getWebModule().isInjectionTarget(clazz))
                out.pln("_jspx_pageContext.destroyComponent(" + varName + ");");
            out.pln(varName + " = null;");
        }
        // The SKIP_PAGE check guards one indented statement without braces; the O() call below
        // undoes that indent. Tag files throw SkipPageException, tag methods return false, and
        // inline page code returns.
        out.plnI("if (" + evalDoStartVar + " == javax.servlet.jsp.tagext.Tag.SKIP_PAGE)");
        if (context.isTagFile()) {
            out.pln("throw new javax.servlet.jsp.SkipPageException();");
        } else {
            if (isMethod)
                out.pln("return false;");
            else
                out.pln("return;");
        }
        out.O();
        if (isTryCatch) {
            out.OplnI("} catch (Throwable __$ex) {");
            out.pln(varName + ".doCatch(__$ex);");
            out.OplnI("} finally {");
            out.pln(varName + ".doFinally();");
            out.pln(varName + ".release();");
            if (context.getWebModule().isInjectionTarget(clazz))
                out.pln("_jspx_pageContext.destroyComponent(" + varName + ");");
            out.pln(varName + " = null;");
            out.Opln("}");
        }
        // After doEndTag, AT_END values are read for the first time and AT_BEGIN values are
        // refreshed.
        syncVariables(node, vars, false, true, VariableInfo.AT_END);
        syncVariables(node, vars, false, true, VariableInfo.AT_BEGIN);
    }

    /**
     * Scriptless pages have no script that could read these variables, so nothing is emitted for
     * them. For each variable of the requested scope, declare emits a declaration once. An
     * existing variable of the same class is reused, and a different class is logged as
     * JSP_VARIABLE_REDEFINED. synch assigns the value from findAttribute. For example, a NESTED
     * String variable item gives "java.lang.String item;" and "item =
     * (java.lang.String)_jspx_pageContext.findAttribute(\"item\");".
     */
    private void syncVariables(Node node, VariableInfo[] vars,
            boolean declare, boolean synch, int scope) throws IOException {
        if(root.isScriptless())
            return;
        for (VariableInfo var : vars) {
            if (var.getScope() != scope)
                continue;

            String varName = var.getVarName();
            String className = var.getClassName();
            if (var.getDeclare() && declare) {
                VariableInfo varInfo = node.findVariableInfo(varName);
                if (varInfo != null) {
                    // If there is already a variable info for one that we want
                    // to synch, no need to declare new variable for it. EXCEPT
                    // if the types of both are different, then we need to raise
                    // an error.
                    if (!className.equals(varInfo.getClassName())) {
                        log.error(node.getLocation(), "JSP_VARIABLE_REDEFINED",
                            varName, varInfo.getClassName(), className);
                    }
                } else {
                    // A NESTED variable is registered on the tag itself; other scopes are
                    // registered on the parent, so later siblings can find them.
                    if (scope == VariableInfo.NESTED) {
                        node.addVariableInfo(var);
                    } else {
                        node.getParent().addVariableInfo(var);
                    }
                    out.pln(className + " " + varName + ";");
                }
            }
            if (synch) {
                out.pln(varName + " = " + "(" + className + ")" +
                    "_jspx_pageContext.findAttribute(\"" + varName + "\");");
            }
        }
    }

    /**
     * A declared attribute needs a setter from JspRuntime.getWriteMethod, and a missing setter is
     * logged. An undeclared attribute is passed to setDynamicAttribute only when the tag accepts
     * dynamic attributes and implements DynamicAttributes; otherwise it is dropped silently. A
     * fragment attribute receives a new fragment. Any other value is converted to the setter's
     * first parameter type.
     */
    private void genSetTagAttribute(Node.Tag node, String varName, String attrName) throws IOException {
        TagInfo info = node.getTagInfo();
        Node.Attribute attr = node.getAttributeNode(attrName);
        Class paramType = null;
        Method method = null;

        TagAttributeInfo attrInfo = node.getTagAttributeInfo(attrName);
        if (attrInfo != null) {
            method = JspRuntime.getWriteMethod(node.getTagClass(), attrInfo.getName());
            if (method == null) {
                log.error(
                    attr.getLocation(), "JSP_ATTRIBUTE_SETTER_NOT_FOUND", attrName);
                return;
            }
        }

        if (attrInfo == null) {
            // as we don't know the attribute type, we will not do conversion.
            if (info.hasDynamicAttributes() && DynamicAttributes.class.isAssignableFrom(node.getTagClass())) {
                if (attr.isAction())
                    genAttributeAction(attr);
                out.pln(varName + ".setDynamicAttribute(" + getQuotedString(attr.getUrn())
                    + ", \"" + attrName + "\", "
                    + translateAttribute(node, attr, Object.class) + ");");
            }
            return;
        } else if (attr.isFragment()) {
            // The attribute node itself is registered as the fragment, so its value or body
            // becomes one _jspx_invoke method.
            int discriminator = registerFragment(attr);
            out.p(varName + "." + method.getName() + "(new " + FRAGMENT_TYPE +
                "(_jspx_pageContext, " + discriminator + ", " + varName);
            if (context.useDataFile() || context.useCharArray())
                out.p(", _jspx_templatetext");
            out.pln("));");
            return;
        } else {
            paramType = method.getParameterTypes()[0];
        }

        if (attr.isAction())
            genAttributeAction(attr);
        out.pln(varName + "." + method.getName() + "(" +
            translateAttribute(node, attr, paramType) + ");");
    }

    /**
     * Matching is case-insensitive, and a missing value means page scope. An unknown value, such
     * as "global", logs a warning and also falls back to page scope.
     */
    private String getScopeString(Node n, String scopeName) {
        String value = n.getAttribute(scopeName);
        if (value == null) {
            return "PageContext.PAGE_SCOPE";
        } else if (value.equalsIgnoreCase("page")) {
            return "PageContext.PAGE_SCOPE";
        } else if (value.equalsIgnoreCase("request")) {
            return "PageContext.REQUEST_SCOPE";
        } else if (value.equalsIgnoreCase("session")) {
            return "PageContext.SESSION_SCOPE";
        } else if (value.equalsIgnoreCase("application")) {
            return "PageContext.APPLICATION_SCOPE";
        } else {
            log.warning(n.getLocation(),
                "JSP_ILLEGAL_SCOPE_VALUE", n.getTagName(), value);
            return "PageContext.PAGE_SCOPE";
        }
    }

    /**
     * No code is written for a node routed here; only a JSP_UNKNOWN_TAG error is logged.
     */
    public void visitNode(Node node) throws IOException {
        log.error(node.getLocation(), "JSP_UNKNOWN_TAG", node.getTagName());
    }

    /*
     * Generates attribute actions.
     */
    protected void genAttributeActions(Node n) throws IOException {
        Collection<Node.Attribute> list = n.getAttributes();
        for (Node.Attribute attr : list) {
            if (attr.isAction())
                genAttributeAction(attr);
        }
    }

    /**
     * Emits code that renders the attribute body into a pushed body content, copies it into a new
     * temporary String and pops the body. The variable name is stored with setValueAction, so
     * later translateAttribute calls return it. For example, an attribute named value gives
     * _jspx_temp_value_0.
     */
    private void genAttributeAction(Node.Attribute attr) throws IOException {
        begin(attr);
        String varName = makeTempVariableName(attr.getName());
        out.pln("out = _jspx_pageContext.pushBody();");
        generate(attr.getFirstChild());
        out.pln("String " + varName + " = ((javax.servlet.jsp.tagext.BodyContent)out).getString();");
        out.pln("out = _jspx_pageContext.popBody();");
        attr.setValueAction(varName);
        end(attr);
    }

    /**
     * Action attributes yield their temporary variable, converted if needed. For other attributes,
     * the raw value is checked for "<%=" before unescaping. The value then goes to the scripting,
     * immediate EL, deferred EL or static path. Note that immediate EL receives the raw value, not
     * the unescaped one.
     */
    protected String translateAttribute(Node n, Node.Attribute attr, Class targetType) throws IOException {
        if (attr.isAction()) {
            return translateStringValue(attr.getValueAction(), targetType);
        } else {
            boolean containsScriptExpr = (attr.getValue() != null &&
                attr.getValue().indexOf("<%=") != -1);
            String value = unescapeAttributeValue(n, attr.getValue());
            if (attr.isScriptingExpression()) {
                return translateScrptingExpression(value);
            } else if (attr.isELExpression()) {
                return translateImmediateExpression(n, attr.getValue(), targetType);
            } else if (attr.isDeferredELExpression()) {
                return translateDeferredExpression(n, attr, value);
            } else {
                return translateStaticAttribute(attr, value, targetType, containsScriptExpr);
            }
        }
    }

    /**
     * Drops a backslash only before a single quote, a double quote or another backslash. For
     * example, a\"b becomes a"b, while \n keeps its backslash, and so does a lone trailing
     * backslash.
     */
    private String translateScrptingExpression(String value) {
        StringBuffer buf = new StringBuffer();
        CharArrayReader in = new CharArrayReader(value.toCharArray());
        int ch = 0;
        try {
            while (ch != -1) {
                ch = in.read();
                switch (ch) {
                case -1:
                    break;
                case '\\':
                    ch = in.read();
                    if (ch == '\'' || ch == '"' || ch == '\\') {
                        buf.append((char)ch);
                    } else {
                        buf.append('\\');
                        if (ch != -1)
                            buf.append((char)ch);
                    }
                    break;
                default:
                    buf.append((char)ch);
                    break;
                }
            }
        } catch (IOException ex) {
            // when we are reading from CharArrayReader,
            // this should never happens
        }
        return buf.toString();
    }

    /**
     * A parse error is logged, and the raw expression is returned as the code. Otherwise the
     * pieces become evaluateExpression calls that receive the target class, and primitives are
     * unboxed. For example, ${n} with type int gives
     * ((java.lang.Integer)...evaluateExpression(_jspx_pageContext, "${n}", int.class)).intValue().
     */
    private String translateImmediateExpression(Node n, String expr,
            Class targetType) {
        try {
            ELNode elnode = Parser.parse(expr, context.isEliteKeywordsAllow());
            elnode.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(n.getLocation(), "JSP_ERROR_IN_EL", ex.getMessage());
            return expr;
        }

        String javaType = toJavaSourceType(targetType.getName());
        expr = translateMixingEL(expr, ", " + javaType + ".class)");
        if (targetType.isPrimitive()) {
            String wrapperName = Utils.getWrapperClass(targetType).getName();
            expr = "((" + wrapperName + ")" + expr + ")." + javaType + "Value()";
        } else if (targetType != Object.class) {
            expr = "(" + javaType + ")" + expr;
        }
        return expr;
    }

    /**
     * Splits a mixed value into pieces joined with " + ". A <%= %> part contributes its Java code,
     * text before the first marker becomes a quoted literal, and everything from ${ up to the next
     * <%= or the end is evaluated as one EL string. For example, a${x}<%=y%> gives "a" +
     * evaluateExpression(_jspx_pageContext, "${x}", T.class) + y.
     */
    private static String translateMixingEL(String str, String tail) {
        int p1 = str.indexOf("<%=");
        int p2 = str.indexOf("%>");
        int p3 = str.indexOf("${");
        int len = str.length();
        int next = 0;
        StringBuffer buf = new StringBuffer();
        while (len > 0) {
            if (p1 == 0) {
                // The Java code between "<%=" and the first "%>" is appended as is, and the rest
                // of the string is scanned next.
                buf.append(str.substring(3, p2));
                str = str.substring(p2 + 2);
            } else if (p3 == 0) {
                if (p1 == -1) {
                    buf.append(JSP_RUNTIME + ".evaluateExpression(" + 
                        "_jspx_pageContext, " + getQuotedString(str) + tail);
                    break;
                } else {
                    buf.append(JSP_RUNTIME + ".evaluateExpression(" + 
                        "_jspx_pageContext, " + getQuotedString(str.substring(0, p1)) + tail);
                    str = str.substring(p1);
                }
            } else {
                if (p1 == -1 && p3 == -1) {
                    buf.append(getQuotedString(str));
                    break;
                } else {
                    if (p1 == -1 || p3 == -1) {
                        next = p1 == -1 ? p3 : p1;
                    } else {
                        next = (p1 < p3) ? p1 : p3;
                    }
                    buf.append(getQuotedString(str.substring(0, next)));
                    str = str.substring(next);
                }
            }

            p1 = str.indexOf("<%=");
            p2 = str.indexOf("%>");
            p3 = str.indexOf("${");
            len = str.length();
            if (len > 0) {
                buf.append(" + ");
            }
        }
        return buf.toString();
    }

    /*
     * Converts a type defined using the JVM descriptor format (as used at
     * runtime by the class loader and reflection APIs) to the equivalent Java
     * source representation.
     */
    private static String toJavaSourceType(String srcType) {
        // Non-array names pass through unchanged. For array names, each leading '[' adds a
        // dimension. For example, "[[I" gives int[][], and "[Ljava.lang.String;" gives
        // java.lang.String[].
        if (srcType.charAt(0) != '[')
            return srcType;

        int dims = 1;
        String javaType = null;
        int firstNonArrayPos = 1;
        while (firstNonArrayPos < srcType.length()) {
            if (srcType.charAt(firstNonArrayPos) == '[') {
                dims++;
                firstNonArrayPos++;
            } else {
                switch (srcType.charAt(firstNonArrayPos)) {
                case 'Z': javaType = "boolean"; break;
                case 'B': javaType = "byte"; break;
                case 'C': javaType = "char"; break;
                case 'D': javaType = "double"; break;
                case 'F': javaType = "float"; break;
                case 'I': javaType = "int"; break;
                case 'J': javaType = "long"; break;
                case 'S': javaType = "short"; break;
                case 'L':
                    // Remove the leading L and the trailing ;
                    javaType = srcType.substring(firstNonArrayPos + 1,
                        srcType.indexOf(';'));
                    break;
                }
                break; // Exit the while loop
            }
        }

        StringBuffer result = new StringBuffer(javaType);
        for (; dims > 0; dims--) {
            result.append("[]");
        }
        return result.toString();
    }

    /**
     * The expression is parsed first to validate it, and a failure is logged and returns the raw
     * text. A deferred value becomes getValueExpression with the expected type, or Object when
     * none is given. A deferred method becomes getMethodExpression with the return and parameter
     * classes parsed from the signature. For example, "java.lang.String doIt(int, long)" gives
     * java.lang.String.class and new Class[] {int.class, long.class}.
     */
    private String translateDeferredExpression(Node n,
            Node.Attribute attr, String expr) {
        ELNode elNode;
        try {
            elNode = Parser.parse(expr, context.isEliteKeywordsAllow());
            elNode.applyFunctionMapper(fnMapperGen);
        } catch (ELException ex) {
            log.error(n.getLocation(), "JSP_ERROR_IN_EL", ex.getMessage());
            return expr;
        }

        String name = attr.getName();
        TagAttributeInfo info = ((Node.Tag) n).getTagAttributeInfo(name);
        if (info.isDeferredValue()) {
            String type = info.getExpectedTypeName();
            if (type == null || type.length() == 0)
                type = "java.lang.Object";
            StringBuffer buf = new StringBuffer();
            buf.append("_jspx_pageContext.getValueExpression(");
            buf.append(getQuotedString(expr)).append(", ");
            buf.append(type).append(".class)");
            return buf.toString();
        } else if (info.isDeferredMethod()) {
            String signature = info.getMethodSignature();
            String methodReturnType = null;
            String[] methodReturnParameters = null;
            if (signature == null || signature.length() == 0) {
                methodReturnType = "java.lang.Object";
                methodReturnParameters = new String[0];
            } else {
                methodReturnType = parseMethodReturnType(n, signature);
                methodReturnParameters = parseMethodParameters(n, signature);
            }
            
            // A literal method expression simply returns its text. So it is checked now: a void
            // return type is an error, and other types besides Object and String must accept the
            // string through Coercion.coerce, with failures logged.
            if (elNode instanceof ELNode.LITERAL) {
                try {
                    Class returnType = Utils.findClass(methodReturnType,
                        context.getClassLoader());
                    if (returnType == void.class) {
                        log.error(n.getLocation(), "JSPRT_COERCE_ERROR",
                            "java.lang.String", "void");                            
                    } else if (returnType != Object.class &&
                            returnType != String.class) {
                        Coercion.coerce(expr, returnType);
                    }
                } catch (Exception ex) {
                    log.error(n.getLocation(), "JSPRT_COERCE_ERROR",
                        "java.lang.String", methodReturnType);
                }
            }

            StringBuffer buf = new StringBuffer();
            buf.append("_jspx_pageContext.getMethodExpression(");
            buf.append(getQuotedString(expr)).append(", ");
            buf.append(methodReturnType).append(".class, ");
            if (methodReturnParameters.length == 0) {
                buf.append("new Class[0])");
            } else {
                buf.append("new Class[] {");
                for (int i = 0; i < methodReturnParameters.length; i++) {
                    if (i > 0) 
                        buf.append(", ");
                    buf.append(methodReturnParameters[i]).append(".class");
                }
                buf.append("})");
            }
            return buf.toString();
        } else {
            assert false;
            return "";
        }
    }

    private String translateStaticAttribute(Node.Attribute attr, String value, Class targetType) {
        return translateStaticAttribute(attr, value, targetType, false);
    }

    /**
     * For Object or String targets, the value is quoted unless it held "<%=", in which case
     * unescapeAttributeValue has already made it a Java expression. Other targets are converted
     * now and emitted as literals. For example, "42" becomes 42 for int and new Integer(42) for
     * Integer. If conversion fails, a warning is logged and the conversion is done at run time.
     */
    private String translateStaticAttribute(Node.Attribute attr, String value,
            Class targetType, boolean containsScriptExpr) {
        String result;
        if (targetType == Object.class || targetType == String.class) {
            result = value;
            if (containsScriptExpr) {
                // The value need not be quoted.
            } else {
                result = getQuotedString(value);
            }
        } else {
            String staticStringValue = null;
            try {
                Object objValue = JspRuntime.convert(value, targetType);
                if (objValue != null)
                    staticStringValue = convertString(targetType, objValue);
            } catch (Exception ex) {
                log.rawWarning(attr.getLocation(), ex.getMessage());
            }

            if (staticStringValue != null) {
                result = staticStringValue;
            } else {
                result = getQuotedString(value);
                result = translateStringValue(result, targetType);
            }
        }
        return result;
    }

    /**
     * Object, String and null targets leave the expression unchanged. Other targets wrap it in
     * JspRuntime.convert and a cast, with unboxing for primitives. For example, x with int gives
     * ((java.lang.Integer)...convert(x, int.class)).intValue().
     */
    private static String translateStringValue(String value, Class targetType) {
        if (targetType != null && targetType != Object.class && targetType != String.class) {
            String targetName = toJavaSourceType(targetType.getName());
            value = JSP_RUNTIME + ".convert(" + value + ", " + targetName + ".class)";
            if (targetType.isPrimitive()) {
                String wrapperName = Utils.getWrapperClass(targetType).getName();
                value = "((" + wrapperName + ")" + value + ")." + targetName + "Value()";
            } else {
                value = "(" + targetName + ")" + value;
            }
        }
        return value;
    }

    /**
     * A value that is exactly one "<%= ... %>" gives just the inner Java expression, e.g.
     * "<%=foo%>" gives foo. Mixed values are rebuilt as a concatenation of quoted literals and
     * expressions. Afterwards "<\%" and "%\>" lose their backslash, and &apos; and &quot; become '
     * and ".
     */
    private String unescapeAttributeValue(Node n, String value) {
        StringBuffer buf = new StringBuffer();
        int p1 = value.indexOf("<%=");
        int p2 = value.indexOf("%>");

        // Exactly one expression covering the whole value returns just its inner code.
        if (p1 == 0 && p2 == (value.length() - 2)) {
            return value.substring(3, (value.length() - 2));
        }

        StringBuffer expr = new StringBuffer();
        String tmp = value;
        // Builds a concatenation from each literal before an expression plus the expression
        // itself. For example, a<%=b%>c gives "a"+b+"c".
        do {
            if (p1 >= 0 && p1 < p2) {
                if (expr.length() > 0)
                    expr.append('+');
                expr.append(enquote(tmp.substring(0, p1)));
                expr.append('+');
                expr.append(tmp.substring(p1 + 3, p2));
                tmp = tmp.substring(p2 + 2);
                p1 = tmp.indexOf("<%=");
                p2 = tmp.indexOf("%>");
            } else {
                break;
            }
        } while (p1 != -1 && (p2 + 2) <= tmp.length());

        if (expr.length() > 0) {
            if (tmp.length() > 0)
                expr.append('+').append(enquote(tmp));
            value = expr.toString();
        }

        // Drops the backslash from each "<\%" or "%\>". For example, <\%x%\> becomes <%x%>. When
        // neither marker remains, both indexes are -1 and the loop stops.
        int start = 0;
        int from = 0;
        while (true) {
            int tokenBegin = value.indexOf("<\\%", from);
            int tokenEnd = value.indexOf("%\\>", from);
            if (tokenBegin == tokenEnd)
                break;
            int pos;
            if (tokenEnd == -1 || ((tokenBegin >= 0) && (tokenBegin < tokenEnd))) {
                pos = tokenBegin;
            } else {
                pos = tokenEnd;
            }
            // keep the character before the backslash and drop the backslash
            buf.append(value.substring(start, pos + 1));
            from = pos + 2;
            start = from;
        }
        buf.append(value.substring(start));

        String unescaped = buf.toString();
        int entity;
        // Each pass replaces the first "&apos;" (6 characters) with a single quote and scans
        // again; "&quot;" is handled the same way below.
        while ((entity = unescaped.indexOf("&apos;")) != -1) {
            unescaped = unescaped.substring(0, entity) + '\''
                + unescaped.substring(entity + 6);
        }

        while ((entity = unescaped.indexOf("&quot;")) != -1) {
            unescaped = unescaped.substring(0, entity) + '"'
                + unescaped.substring(entity + 6);
        }

        return unescaped;
    }

    /*
     * Extracts the return type from an MethodExpression signature of the form:
     *   returnType ( {paramTypes}* ).
     */
    private String parseMethodReturnType(Node n, String signature) {
        int p = signature.indexOf(' ');
        if (p == -1) {
            log.error(n.getLocation(), "JSP_INVALID_METHOD_SIGNATURE", signature);
            return "java.lang.Object";
        }
        return signature.substring(0, p).trim();
    }

    /*
     * Extracts the parameter types from an MethodExpression signature of
     * the form: returnType ( (paramType1 (,paramTypeN)*)? )
     */
    private String[] parseMethodParameters(Node n, String signature) {
        // The parameters are the text between the first "(" and the first ")", split on commas and
        // trimmed. For example, "void f( int , long )" gives int and long, and empty parentheses
        // give an empty array.
        int p1 = signature.indexOf('(');
        int p2 = signature.indexOf(')');
        if (p1 == -1 || p1 >= p2) {
            log.error(n.getLocation(), "JSP_INVALID_METHOD_SIGNATURE", signature);
            return new String[0];
        }

        String parameterString = signature.substring(p1 + 1, p2).trim();
        if (parameterString.length() == 0)
            return new String[0];

        String parameters[] = parameterString.split(",");
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameters[i].trim();
        }
        return parameters;
    }

    /**
     * Builds a Java source literal for a value converted at compile time. Wrapper targets get a
     * constructor call, primitive targets a bare or cast literal, longs an "l" suffix and floats
     * an "f" suffix. For example, 5 as a Long with target long gives 5l. Unknown value types
     * return null, so callers fall back to conversion at run time.
     */
    protected static String convertString(Class targetType, Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return getQuotedString((String)value);
        } else if (value instanceof Boolean) {
            if (targetType == Boolean.class)
                return "new Boolean(" + value + ")";
            else
                return value.toString();
        } else if (value instanceof Byte) {
            if (targetType == Byte.class)
                return "new Byte((byte)" + value + ")";
            else
                return "((byte)" + value + ")";
        } else if (value instanceof Character) {
            if (targetType == Character.class)
                return "new Character((char)'" + value + "')";
            else
                return "((char)'" + value + "')";
        } else if (value instanceof Integer) {
            if (targetType == Integer.class)
                return "new Integer(" + value + ")";
            else
                return value.toString();
        } else if (value instanceof Short) {
            if (targetType == Short.class)
                return "new Short((short)" + value + ")";
            else
                return "((short)" + value + ")";
        } else if (value instanceof Long) {
            if (targetType == Long.class)
                return "new Long(" + value + "l)";
            else
                return value.toString() + "l";
        } else if (value instanceof Double) {
            if (targetType == Double.class)
                return "new Double(" + value + ")";
            else
                return value.toString();
        } else if (value instanceof Float) {
            if (targetType == Float.class)
                return "new Float(" + value + "f)";
            else
                return value.toString() + "f";
        } else if (value instanceof Enum) {
            // An enum becomes a constant reference such as TypeName.CONSTANT.
            return targetType.getName() + "." + ((Enum)value).name();
        } else {
            return null;
        }
    }

    /**
     * Fills list with the nodes under n that a NodeListCreator collects for the given type.
     */
    protected void makeNodeList(Node n, int type, List<Node> list) {
        new NodeListCreator(list, type).scan(n);
    }

    /**
     * When a subclass returns true, generateTag inlines every custom tag instead of emitting
     * stand-alone methods.
     */
    protected abstract boolean isTagFile();

    /**
     * For example, prefix "value" with the counter at 3 gives _jspx_temp_value_3. The counter
     * keeps growing for the whole run.
     */
    protected String makeTempVariableName(String prefix) {
        StringBuffer buf = new StringBuffer("_jspx_temp_");
        buf.append(prefix);
        buf.append("_");
        buf.append(tempVariableCounter++);
        return buf.toString();
    }

    /**
     * Identifier characters are kept, a colon becomes "__", and any other character becomes its
     * hex code between underscores. The counter is appended at the end. For example, c:forEach
     * gives _jspx_tag_c__forEach_0, and my-tag gives _jspx_tag_my_2d_tag_N.
     */
    protected String makeTagVariableName(Node.Tag node) {
        String tagName = node.getTagName();
        StringBuffer buf = new StringBuffer("_jspx_tag_");
        for (int i = 0; i < tagName.length(); i++) {
            char ch = tagName.charAt(i);
            if (Character.isJavaIdentifierPart(ch)) {
                buf.append(ch);
            } else if (ch == ':') {
                buf.append("__");
            } else {
                buf.append('_').append(Integer.toHexString(ch)).append('_');
            }
        }
        buf.append('_').append(tagVariableCounter++);
        return buf.toString();
    }

    /**
     * Write out String as it would appear in a Java Source file, i.e. it is
     * enclosed in double quotes and tab, \r, \n, " and \ are escaped.
     */
    protected static void enquote(Writer w, char[] chars,
            int start, int length) throws IOException {
        // Characters other than the five escaped ones are written unchanged.
        w.write('"');
        char c;
        for (int i = 0; i < length; i++) {
            switch (c = chars[i + start]) {
            case '"':
                w.write("\\\"");
                continue;
            case '\n':
                w.write("\\n");
                continue;
            case '\r':
                w.write("\\r");
                continue;
            case '\\':
                w.write("\\\\");
                continue;
            case '\t':
                w.write("\\t");
                continue;
            }
            w.write(c);
        }
        w.write('"');
    }

    /**
     * A null value becomes the bare null literal, not a quoted string.
     */
    protected static void enquote(Writer w, String value) throws IOException {
        if (value == null) {
            w.write("null");
        } else {
            enquote(w, value, 0, value.length());
        }
    }

    /**
     * String counterpart of the char array version, with the same escapes.
     */
    protected static void enquote(Writer w, String value,
            int start, int length) throws IOException {
        w.write('"');
        char c;
        for (int i = 0; i < length; i++) {
            switch (c = value.charAt(i + start)) {
            case '"':
                w.write("\\\"");
                continue;
            case '\n':
                w.write("\\n");
                continue;
            case '\r':
                w.write("\\r");
                continue;
            case '\\':
                w.write("\\\\");
                continue;
            case '\t':
                w.write("\\t");
                continue;
            }
            w.write(c);
        }
        w.write('"');
    }

    /**
     * In-memory variant that returns the quoted literal instead of writing it.
     * unescapeAttributeValue uses it to build concatenations.
     */
    private static String enquote(String name) {
        StringBuilder b = new StringBuilder();
        int length = name.length();
        b.append('"');
        for (int i = 0; i < length; i++) {
            char c;
            switch (c = name.charAt(i)) {
            case '"':
                b.append("\\\"");
                continue;
            case '\n':
                b.append("\\n");
                continue;
            case '\r':
                b.append("\\r");
                continue;
            case '\\':
                b.append("\\\\");
                continue;
            case '\t':
                b.append("\\t");
                continue;
            }
            b.append(c);
        }
        b.append('"');
        return b.toString();
    }

    /**
     * Returns the literal text, for example a"b becomes "a\"b" with the surrounding quotes
     * included, and null becomes null. A StringWriter does not fail on write, so the InternalError
     * marks a case that is not expected to happen.
     */
    protected static String getQuotedString(String str) {
        if (str == null)
            return "null";
        try {
            StringWriter out = new StringWriter();
            enquote(out, str);
            return out.toString();
        } catch (IOException ex) {
            throw new InternalError();
        }
    }
}
