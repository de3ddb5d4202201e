package com.fensalor.corba.rmi.generator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A method of a remote interface, with its types and its IDL operation name.
 */
public class RemoteMethod {

    private Method methodDef;
    private Type returnType;
    private Type[] arguments;
    private CompoundType[] exceptions;
    private CompoundType[] implExceptions;
    private String signature;
    private String idlName;

    public RemoteMethod(CompoundType owner, Method m) {
        this.methodDef = m;
        this.returnType = Type.makeType(m.getReturnType());
        Class[] params = m.getParameterTypes();
        this.arguments = new Type[params.length];
        StringBuilder sig = new StringBuilder("(");
        for (int i = 0; i < params.length; i++) {
            arguments[i] = Type.makeType(params[i]);
            sig.append(arguments[i].getSignature());
        }
        sig.append(')').append(returnType.getSignature());
        this.signature = sig.toString();
        this.exceptions = CompoundType.getMethodExceptions(m);
        this.idlName = m.getName();
    }

    /** The Java method name. */
    public String getName() {
        return methodDef.getName();
    }

    /** The IDL operation name, as sent on the wire. */
    public String getIDLName() {
        return idlName;
    }

    void setIDLName(String idlName) {
        this.idlName = idlName;
    }

    /** The JVM method descriptor. */
    public String getSignature() {
        return signature;
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getArguments() {
        return arguments.clone();
    }

    /** A copy of the exceptions the remote interface declares. */
    public CompoundType[] getExceptions() {
        return exceptions.clone();
    }

    /** A copy of the exceptions the implementation declares (the interface's when unknown). */
    public CompoundType[] getImplExceptions() {
        return (implExceptions != null ? implExceptions : exceptions).clone();
    }

    void setImplExceptions(CompoundType[] implExceptions) {
        this.implExceptions = implExceptions;
    }

    public Method getMethodDef() {
        return methodDef;
    }

    /**
     * Methods are the same when their names and parameter types are.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof RemoteMethod))
            return false;
        Method other = ((RemoteMethod) obj).methodDef;
        return methodDef.getName().equals(other.getName()) &&
            Arrays.equals(methodDef.getParameterTypes(), other.getParameterTypes());
    }

    public int hashCode() {
        return methodDef.getName().hashCode();
    }

    protected void destroy() {
        returnType = null;
        arguments = new Type[0];
        exceptions = new CompoundType[0];
        implExceptions = null;
    }
}
