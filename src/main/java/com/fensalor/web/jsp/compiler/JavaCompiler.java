package com.fensalor.web.jsp.compiler;

import com.fensalor.web.jsp.generator.JspCompilationContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A Java compiler that JspCompiler drives. Its arguments come from a template whose
 * %classpath%, %outputdir%, %encoding%, %source% and %target% words are replaced by the
 * values of each compilation.
 */
public abstract class JavaCompiler {

    /**
     * The default template. Classes are compiled for Java 8.
     */
    public static final String DEFAULT_ARGUMENTS =
        "-classpath %classpath% -d %outputdir% -encoding %encoding% --release 8 -nowarn %source%";

    protected String[] argTemplate;
    protected JspCompilationContext context;
    private ErrorMatcher errorMatcher;

    protected JavaCompiler(String[] argTemplate) {
        this.argTemplate = argTemplate;
    }

    /**
     * Returns the compiler the "jsp.compiler" setting names: null, empty or a bare name gives
     * javac with the default arguments; a name of a JavaCompiler class gives that class; a text
     * with %...% words is taken as the argument template for javac.
     */
    public static JavaCompiler getInstance(String name) {
        if (name == null || name.trim().length() == 0)
            return new SunJavaCompiler(split(DEFAULT_ARGUMENTS));
        name = name.trim();
        if (name.indexOf(' ') == -1) {
            try {
                Class c = Class.forName(name);
                if (JavaCompiler.class.isAssignableFrom(c))
                    return (JavaCompiler)c.getConstructor(String[].class)
                        .newInstance(new Object[] { split(DEFAULT_ARGUMENTS) });
            } catch (ClassNotFoundException ex) {
            } catch (Exception ex) {
                throw new IllegalArgumentException("Cannot create the Java compiler " + name, ex);
            }
        }
        // a bare name such as "javac" keeps the default arguments
        if (name.indexOf('%') == -1)
            return new SunJavaCompiler(split(DEFAULT_ARGUMENTS));
        return new SunJavaCompiler(split(name));
    }

    private static String[] split(String s) {
        List<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreTokens())
            list.add(st.nextToken());
        return list.toArray(new String[list.size()]);
    }

    public void setErrorMatcher(ErrorMatcher errorMatcher) {
        this.errorMatcher = errorMatcher;
    }

    public ErrorMatcher getErrorMatcher() {
        return errorMatcher;
    }

    public void setContext(JspCompilationContext context) {
        this.context = context;
    }

    /**
     * Replaces the template words by the options' values. With inProcess false the arguments are
     * for a command line, and a value holding a space is quoted.
     */
    public String[] getArguments(Map<String, String> options, boolean inProcess) {
        String[] args = new String[argTemplate.length];
        for (int i = 0; i < argTemplate.length; i++) {
            String arg = argTemplate[i];
            for (Map.Entry<String, String> e : options.entrySet()) {
                String value = e.getValue() == null ? "" : e.getValue();
                // The module's loaders list no entry of the JDK's application class loader
                // (no URLClassLoader since JDK 9), where the servlet, JSP and EL classes are.
                if (e.getKey().equals("%classpath%"))
                    value = value + File.pathSeparator + System.getProperty("java.class.path");
                if (!inProcess && value.indexOf(' ') != -1)
                    value = "\"" + value + "\"";
                arg = arg.replace(e.getKey(), value);
            }
            args[i] = arg;
        }
        return args;
    }

    /**
     * Compiles; the compiler's messages go to out. Returns whether it succeeded.
     */
    public abstract boolean compile(Map<String, String> options, OutputStream out)
        throws IOException;
}
