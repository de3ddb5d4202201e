/*
 * Represents one method selector from a deployment descriptor: a bean name, an interface kind, a
 * method name and optional parameter type names. It is filled either from a "method" XML element
 * or from a reflected Method. getEjbMethods uses it to pick the public methods of a class. The
 * match methods score how closely it fits a method, so a caller can prefer the most specific of
 * several selectors. A null or "*" name selects every method, and null params selects every
 * overload of the name. Parameter types are compared as strings built by getTypeName.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class EJBMethod {
    public static final int ANY_INTF = 0;
    public static final int HOME_INTF = 1;
    public static final int REMOTE_INTF = 2;
    public static final int LOCAL_HOME_INTF = 3;
    public static final int LOCAL_INTF = 4;
    public static final int SERVICE_ENDPOINT_INTF = 5;
    @SuppressWarnings("hiding")
    private static StringManager sm = StringManager.getManager();

    /**
     * Scores rise with precision, and each gets 1 more when this selector names a specific
     * interface. That gives 0 and 1 for a wildcard, 2 and 3 for a name-only match, and 4 and 5 for
     * an exact signature, so a name-only match on a named interface (3) still ranks below an exact
     * match on any interface (4).
     */
    private static final int NO_MATCH = -1;
    private static final int ANY_MATCH = 0;
    private static final int NAME_MATCH = 2;
    private static final int EXACT_MATCH = 4;

    private String ejbName;
    private int intf;               // intf where the method is defined (one of the *_INTF constants)
    private String name;
    /**
     * Null means any overload of the name, while an empty array means only the method with no
     * parameters.
     */
    private String[] params;

    public EJBMethod() {}

    public EJBMethod(String ejbName, int intf, Method m) {
        this.ejbName = ejbName;
        this.intf = intf;
        if (m == null) {
            // A null method yields the wildcard selector, which matches every method of the
            // interface.
            this.name = "*";
            this.params = null;
        } else {
            this.name = m.getName();
            Class[] mParams = m.getParameterTypes();
            this.params = new String[mParams.length];
            for (int i = 0; i < mParams.length; i++) {
                this.params[i] = getTypeName(mParams[i]);
            }
        }
    }

    public EJBMethod(XmlReader r) throws IOException, ScanException {
        readXml(r);
    }

    public String getEjbName() { return ejbName; }

    public int getIntf() { return intf; }

    void setIntf(int intf) { this.intf = intf; }

    public String getName() { return name; }

    void setName(String name) { this.name = name; }

    public boolean isDefault() {
        return name == null || name.equals("*");
    }

    public String[] getParameterTypeNames() { return params; }

    void setParameterTypeNames(String[] params) { this.params = params; }

    /**
     * Example: params {"int", "java.lang.String"} gives "(int, java.lang.String)", and an empty
     * array gives "()". Null params give "", so a name-only selector prints with no parentheses.
     */
    public String getPrettyParameterString() {
        if (params == null)
            return "";
        String s = "(";
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                s += ", ";
            }
            s += params[i];
        }
        s += ")";
        return s;
    }

    /**
     * Searches the public methods that Class.getMethods reports, inherited ones included. A
     * wildcard returns them all, and a name-only selector returns every overload. A full signature
     * returns at most one method, or an empty array if nothing matches.
     */
    public Method[] getEjbMethods(Class cls) {
        Method[] ms = cls.getMethods();
        if (name == null || name.equals("*")) {
            return ms;           // return all methods
        }
        if (params == null) {
            // count the number of methods by name only
            int c = 0;
            for (Method m : ms) {
                if (m.getName().equals(name))
                    c++;
            }
            // allocate exactly for the filtered methods
            Method[] ms2 = new Method[c];
            int j = 0;
            for (Method m : ms) {
                if (m.getName().equals(name)) {
                    ms2[j++] = m;
                }
            }
            return ms2;
        }

        // match full signature
        for (Method m : ms) {
            if (m.getName().equals(name)) {
                Class[] mParams = m.getParameterTypes();
                if (mParams.length == params.length) {
                    int i = 0;
                    // Stops at the first parameter whose type name differs, so i reaches the
                    // length only when every type agrees.
                    while (i < mParams.length && getTypeName(mParams[i]).equals(params[i]))
                        i++;
                    if (i == mParams.length)
                        return new Method[] {m};
                }
            }
        }
        return new Method[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EJBMethod) {
            EJBMethod that = (EJBMethod) obj;
            // A null bean name, ANY_INTF, or a null name on either side acts as a wildcard.
            // Params, however, must be equal by Arrays.equals, so null params equal only null
            // params.
            if (this.ejbName != null && that.ejbName != null && !this.ejbName.equals(that.ejbName)) {
                return false;
            }

            if (this.intf != ANY_INTF && that.intf != ANY_INTF && this.intf != that.intf) {
                return false;
            }

            if (this.name != null && that.name != null && !this.name.equals(that.name)) {
                return false;
            }

            if (!Arrays.equals(this.params, that.params)) {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Only params must match exactly in equals, so only they feed the hash.
        return Arrays.hashCode(params);
    }

    // Returns how precisely this EJBMethod matches the given method.
    // A return value of NO_MATCH means this EJBMethod does not match
    // the given method.
    public int match(String ejbName, Method method, int intf) {
        // Same EJB?
        if (!ejbName.equals(this.ejbName))
            return NO_MATCH;

        // The ejbName argument must be non-null, because equals is called on it.
        return match(method, intf);
    }

    public int match(Method method, int intf) {
        // Same interface?
        if (this.intf != ANY_INTF && this.intf != intf)
            return NO_MATCH;

        // Example: a selector for REMOTE_INTF that is matched against REMOTE_INTF gets 1 here, so
        // an exact signature scores 4 + 1 = 5.
        int interfaceMatch = (this.intf != ANY_INTF) ? 1 : 0;

        // Default method name?
        if (name.equals("*"))
            return ANY_MATCH + interfaceMatch;

        // Same method name?
        if (!name.equals(method.getName()))
            return NO_MATCH;

        // Any method signature?
        if (params == null)
            return NAME_MATCH + interfaceMatch;

        // Same parameter count?
        Class[] mParams = method.getParameterTypes();
        // Different parameter counts can never match, so this rejects them before any type names
        // are built.
        if (mParams.length != params.length)
            return NO_MATCH;

        // Check each of the parameter types
        for (int j = 0; j < mParams.length; j++) {
            // Different type name (including array designation)?
            if (!getTypeName(mParams[j]).equals(params[j]))
                return NO_MATCH;
        }

        // Exact match.
        return EXACT_MATCH + interfaceMatch;
    }

    // Returns whether this EJBMethod matches another EJBMethod
    public boolean match(EJBMethod that) {
        // Same interface?
        if (this.intf != ANY_INTF && this.intf != that.intf)
            return false;

        // Default method name?
        if (name.equals("*"))
            return true;

        // Same method name?
        if (!this.name.equals(that.name))
            return false;

        // Any method signature?
        if (this.params == null)
            return true;

        // Same parameters?
        if (Arrays.equals(this.params, that.params))
            return true;

        return false;
    } 

    /**
     * Class.getName gives JVM descriptors such as "[I" for arrays. Here each array dimension is
     * stripped and "[]" is appended instead, so String[][] becomes "java.lang.String[][]", the
     * form written in method-param elements.
     */
    private static String getTypeName(Class c) {
        String array = "";
        while (c.isArray()) {
            array += "[]";
            c = c.getComponentType();
        }
        return c.getName() + array;
    }

    public void readXml(XmlReader r) throws IOException, ScanException {
        r.takeStart("method");
        Descriptor.skipDescription(r);
        ejbName = r.peekLeaf("ejb-name");

        // method-intf is optional and is compared case-insensitively. If it is absent the selector
        // applies to any interface, and any name outside the five listed fails the scan.
        String intfName = r.peekLeaf("method-intf");
        if (intfName == null) {
            intf = ANY_INTF;
        } else if (intfName.equalsIgnoreCase("Home")) {
            intf = HOME_INTF;
        } else if (intfName.equalsIgnoreCase("Remote")) {
            intf = REMOTE_INTF;
        } else if (intfName.equalsIgnoreCase("LocalHome")) {
            intf = LOCAL_HOME_INTF;
        } else if (intfName.equalsIgnoreCase("Local")) {
            intf = LOCAL_INTF;
        } else if (intfName.equalsIgnoreCase("ServiceEndpoint")) {
            intf = SERVICE_ENDPOINT_INTF;
        } else {
            throw new ScanException(sm.get("INVALID_METHOD_INTF"), r.getLocator());
        }

        // The reader consumes elements in order, so description, ejb-name and method-intf must
        // come before method-name.
        readNamedMethod(r);
        r.takeEnd("method");
    }

    public void readNamedMethod(XmlReader r) throws IOException, ScanException {
        name = r.takeLeaf("method-name");
        // method-params is optional. Without it, params keeps its prior value (null on a new
        // object), meaning any overload. If the element is present but holds no method-param,
        // params becomes an empty array.
        if (r.atStart("method-params")) {
            List list = Utils.newList();
            r.takeStart();
            while (r.atStart("method-param")) {
                list.add(r.takeLeaf("method-param"));
            }
            r.takeEnd();
            params = (String[]) list.toArray(new String[list.size()]);
        }
    }
}
