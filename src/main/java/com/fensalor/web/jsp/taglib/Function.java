/*
 * Parses a tag library function signature of the form "ReturnType name(Type, Type)" into a method
 * name and a trimmed list of parameter types, and keeps the library prefix alongside them. On a
 * malformed signature, create logs ERR_INVALID_FN_SIGNATURE and returns null instead of throwing,
 * so callers must check for null.
 */
package com.fensalor.web.jsp.taglib;

import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.util.Log;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

public class Function extends FunctionInfo {
    private String prefix;
    private String methodName;
    private String[] parameters;

    public static Function create(JspCompilationContext jspcontext,
            TagLibraryInfo taglib, FunctionInfo fi)
            throws IllegalArgumentException {
        Log log = jspcontext.getLog();
        String functionSignature = fi.getFunctionSignature();

        // The method name starts after the first space; with no space it starts at index 0 and is
        // cut off at '(' below.
        int returnI = functionSignature.indexOf(' ');
        if (returnI == -1)
            returnI = 0;

        int openI = functionSignature.indexOf('(');
        if (openI == -1) {
            log.error(null, "ERR_INVALID_FN_SIGNATURE",
                    taglib.getPrefixString(), fi.getName(),
                    fi.getFunctionSignature());
            return null;
        }

        // For "java.lang.String concat(java.lang.String, int)", the space is at index 16, so the
        // substring " concat" trims to "concat".
        String methodName = functionSignature.substring(returnI, openI).trim();

        openI = functionSignature.indexOf('(');
        int closeI = functionSignature.indexOf(')');
        // This also rejects a signature with no ')' (closeI is -1) and one where ')' comes before
        // '('.
        if (openI >= closeI) {
            log.error(null, "ERR_INVALID_FN_SIGNATURE",
                    taglib.getPrefixString(), fi.getName(),
                    fi.getFunctionSignature());
            return null;
        }

        // For the example above this yields "java.lang.String, int", which splits into
        // "java.lang.String" and "int".
        String parameterString = functionSignature.substring(openI + 1, closeI)
                .trim();
        String[] parameters;
        if (parameterString.length() == 0) {
            // Empty parentheses need this branch, because splitting an empty string would give one
            // empty parameter rather than none.
            parameters = new String[0];
        } else {
            parameters = parameterString.split(",");
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = parameters[i].trim();
            }
        }

        return new Function(taglib.getPrefixString(), fi.getName(),
                fi.getFunctionClass(), fi.getFunctionSignature(), methodName,
                parameters);
    }

    /**
     * Private, so every instance comes through create and carries an already parsed name and
     * parameter list.
     */
    private Function(String prefix, String name, String klass, String signature,
            String methodName, String[] parameters) {
        super(name, klass, signature);
        this.prefix = prefix;
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameters() {
        return parameters;
    }
}
