/*
 * Stand-in for the outside EL library's function mapper (org.operamasks.el.eval, which can't be
 * had). Generated JSP classes name it, so it is public and on the class path the JSP compiler
 * uses. Functions are kept by "prefix:localName".
 */
package org.operamasks.el.eval;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.FunctionMapper;

public class FunctionMapperImpl extends FunctionMapper {

    private Map<String, Method> functions = new LinkedHashMap<String, Method>();

    public Method resolveFunction(String prefix, String localName) {
        return functions.get(prefix + ":" + localName);
    }

    /**
     * Adds the public static method of the class with the given name and parameter types.
     */
    public void addFunction(String prefix, String localName, Class<?> klass, String methodName,
            Class<?>[] parameterTypes) {
        try {
            functions.put(prefix + ":" + localName, klass.getMethod(methodName, parameterTypes));
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(klass.getName() + "." + methodName, ex);
        }
    }

    public Map<String, Method> getFunctionMap() {
        return functions;
    }
}
