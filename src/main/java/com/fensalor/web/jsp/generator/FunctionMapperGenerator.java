/*
 * Records EL functions as they are resolved, then writes Java source that rebuilds the same mapper
 * inside the generated class. resolveFunction looks up prefix and local name pairs while the page
 * is processed. generate later reads getFunctionMap, so it only emits functions resolved before it
 * runs.
 */
package com.fensalor.web.jsp.generator;

import com.fensalor.util.IndentationWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import org.operamasks.el.eval.FunctionMapperImpl;

public class FunctionMapperGenerator extends FunctionMapperImpl {
    public static final String FNMAPPER_IMPL = FunctionMapperImpl.class.getName();
    public static final String FNMAPPER_VAR  = "_jspx_fnMapper";
    public static final String FRAGMENT_TYPE = "_JSPX_JspFragment";    

    private FunctionMapperImpl generated = new FunctionMapperImpl();

    @Override
    public Method resolveFunction(String prefix, String localName) {
        // Only a non-null result is copied, under the same prefix and local name, into the
        // separate mapper held in generated.
        Method func = super.resolveFunction(prefix, localName);
        if (func != null)
            generated.addFunction(prefix, localName,
                                  func.getDeclaringClass(), func.getName(),
                                  func.getParameterTypes());

        return func;
    }

    @Override
    public Map<String, Method> getFunctionMap() {
        return super.getFunctionMap();
    }
    
    public void generate(IndentationWriter out) throws IOException {
        Map<String, Method> map = getFunctionMap();
        // With no functions the field is still declared, set to null, so the variable name exists
        // in the generated class either way.
        if (map.size() == 0) {
            out.pln("static " + FNMAPPER_IMPL + " "  + FNMAPPER_VAR + " = null;");
            out.pln();
            return;
        }
        
        out.pln("static " + FNMAPPER_IMPL + " "  + FNMAPPER_VAR +
                " = new " +FNMAPPER_IMPL + "();");
        
        out.plnI("static {");
        for (Map.Entry<String, Method> entry : map.entrySet()) {
            String key = entry.getKey();
            // Keys are split at the first colon, so "fn:length" gives prefix "fn" and local
            // "length"; a key with no colon gets an empty prefix and the whole key as its local
            // name.
            int pos = key.indexOf(':');
            String prefix = (pos == -1) ? "" : key.substring(0, pos);
            String local = (pos == -1) ? key : key.substring(pos+1);
            
            Method func = entry.getValue();
            Class cls = func.getDeclaringClass();
            Class[] ptypes = func.getParameterTypes();
            // Each entry becomes one statement, such as _jspx_fnMapper.addFunction(prefix, local,
            // Cls.class, "name", new Class[] {java.lang.String.class});.
            out.p( FNMAPPER_VAR + ".addFunction(");
            out.p(JspGeneratorVisitor.getQuotedString(prefix) + ", ");
            out.p(JspGeneratorVisitor.getQuotedString(local) + ", ");
            out.p(cls.getName() + ".class, ");
            out.p("\"" + func.getName() + "\", ");
            out.p("new Class[] {");

            for (int i=0; i < ptypes.length; ++i) {
                if (i > 0)
                    out.p(", ");
                out.p(getFullClassName(ptypes[i]) + ".class");
            }
            out.pln("});");
        }
        out.Opln("}");
        
        out.pln();
    }

    /**
     * Class.getName gives "[[Ljava.lang.String;" for String[][], which is not valid source;
     * unwrapping the component type twice and appending "[]" each time yields
     * "java.lang.String[][]".
     */
    private String getFullClassName(Class type) {
        String arr = "";
        while (type.isArray()) {
            arr += "[]";
            type = type.getComponentType();
        }
        return type.getName() + arr;
    }
}
