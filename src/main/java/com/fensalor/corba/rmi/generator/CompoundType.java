package com.fensalor.corba.rmi.generator;

import com.fensalor.corba.rmi.ValuePassingOptimization;

import java.io.Externalizable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

public class CompoundType extends Type {

    protected CompoundType  parent;
    protected CompoundType  interfaces[];
    protected RemoteMethod  methods[];
    protected boolean       isCORBAObject = false;
    protected boolean       isIDLEntity = false;
    protected boolean       isAbstractBase = false;
    protected boolean       isValueBase = false;
    protected boolean       isValuePassingOptimization = false;
    protected boolean       isCORBAUserException = false;
    protected boolean       isException = false;
    protected boolean       isCheckedException = false;
    protected boolean       isRemoteExceptionOrSubclass = false;
    protected String        idlExceptionName;

    /**
     * @return true if this type extends org.omg.CORBA.Object
     */
    public boolean isCORBAObject() {
        return isCORBAObject;
    }

    /**
     * @return true if this type extends org.omg.CORBA.portable.IDLEntity
     */
    public boolean isIDLEntity() {
        return isIDLEntity;
    }

    /**
     * @return true if this type extends org.omg.CORBA.portable.ValueBase
     */
    public boolean isValueBase() {
        return isValueBase;
    }

    /**
     * @return true if this type extends com.fensalor.corba.rmi.ValuePassingOptimization
     */
    public boolean isValuePassingOptimization() {
        return isValuePassingOptimization;
    }

    /**
     * @return true if this type is an interface that extends IDLEntity but not
     * ValueBase or org.omg.CORBA.Object
     */
    public boolean isAbstractBase() {
        return isAbstractBase;
    }

    /**
     * @return true if this type extends java.lang.Throwable
     */
    public boolean isException() {
        return isException;
    }

    /**
     * @return true if this class extends java.lang.Throwable
     * <bold>and</bold> it does not extend java.lang.RuntimeException
     * <bold>and</bold> it does not extend java.lang.Error
     */
    public boolean isCheckedException() {
        return isCheckedException;
    }

    /**
     * @return true if this class is java.rmi.RemoteException or
     * any subclasses of this.
     */
    public boolean isRemoteExceptionOrSubclass() {
        return isRemoteExceptionOrSubclass;
    }

    /**
     * @return true if this type is a org.omg.CORBA.UserException.
     */
    public boolean isCORBAUserException() {
        return isCORBAUserException;
    }

    /**
     * @return true if this class implements IDLEntity and it
     * extends Throwable.
     */
    public boolean isIDLEntityException() {
        return isIDLEntity() && isException();
    }

    /**
     * @return true if this classDef implements IDLEntity and
     * it is not ValueBase, AbstractBase, org.omg.CORBA.Object
     * or an IDLEntity exception.
     */
    public boolean isBoxed() {
        return isIDLEntity() &&
               !isValueBase() &&
               !isAbstractBase() &&
               !isCORBAObject() &&
               !isIDLEntityException();
    }

    /**
     * @return the IDL name of the exception if this classDef is
     * an exception. Otherwise returns null.
     */
    public String getIDLExceptionName() {
        return idlExceptionName;
    }

    public CompoundType getSuperclass() {
        return parent;
    }

    public CompoundType[] getInterfaces() {
        // A copy is returned, so callers cannot replace entries in this type's array.
        if (interfaces != null)
            return interfaces.clone();
        return null;
    }

    /**
     * Returns a copy of the remote method definitions (RemoteMethod)
     * of this type, or null if the type has been destroyed.
     */
    public RemoteMethod[] getMethods() {
        if (methods != null)
            return methods.clone();
        return null;
    }

    public static CompoundType forCompound(Class c) {
        assert (!c.isPrimitive() && !c.isArray());
        CompoundType ct = null;
        // A type already registered for this class is returned as is, so each class is built at
        // most once.
        Type t = getType(c);
        if (t != null) {
            ct = (CompoundType)t;
        } else {
            if (c.isInterface()) {
                ct = forSpecialInterface(c);
                if (ct == null) {
                    // must be remote or abstract(non-remote) interface or actual interface
                    if (Remote.class.isAssignableFrom(c))
                        ct = forRemote(c);      // remote interface
                    else
                        ct = forAbstract(c);    // abstract interface

                    // forRemote and forAbstract return null when a method or interface does not
                    // conform. The interface is then recorded as non-conforming rather than
                    // rejected.
                    if (ct == null)
                        ct = forNCInterface(c);
                }
            } else {
                ct = forSpecialClass(c);
                if (ct == null) {
                    // must be remote implementation, value class or actual Java-only class
                    if (Remote.class.isAssignableFrom(c))
                        ct = forImplementation(c);  // remote implementation
                    else if (Serializable.class.isAssignableFrom(c))
                        ct = forValue(c);           // value class

                    // forValue never returns null, so this fallback is reached for remote classes
                    // that fail isConformingImplementation and for classes that are neither Remote
                    // nor Serializable.
                    if (ct == null)
                        ct = forNCClass(c);
                }
            }
        }
        return ct;
    }

    /**
     * Invalidates all references and data structures refered
     * to this object, so that the garbage collection of it will
     * be complete, including all pieces of this object.
     */
    protected void destroy () {
        // The destroyed check makes a repeat call do nothing. The parent, interfaces and methods
        // are destroyed along with this type.
        if (!destroyed) {
            super.destroy();
            if (parent != null) {
                parent.destroy();
                parent = null;
            }
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if (interfaces[i] != null)
                        interfaces[i].destroy();
                }
                interfaces = null;
            }
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i] != null)
                        methods[i].destroy();
                }
                methods = null;
            }
        }
    }

    /**
     * Use forCompound to create types.
     */
    protected CompoundType(Class c, int type) {
        // Every compound type carries 0x2000000 on top of the caller's flags.
        super(c, type | 0x2000000);

        isCORBAObject = org.omg.CORBA.Object.class.isAssignableFrom(classDef);
        isIDLEntity = IDLEntity.class.isAssignableFrom(classDef);
        isValueBase = ValueBase.class.isAssignableFrom(classDef);
        isValuePassingOptimization = ValuePassingOptimization.class.isAssignableFrom(classDef);

        // Must be interface and IDLEntity and not ValueBase or org.omg.CORBA.Object
        isAbstractBase = isInterface() && isIDLEntity && !isValueBase && !isCORBAObject;

        // Only UserException itself sets this, not its subclasses.
        isCORBAUserException = (classDef == UserException.class) ? true : false;

        // Identify the RemoteException and checked Exceptions.
        if (Throwable.class.isAssignableFrom(classDef)) {
            isException = true;
            // This is only computed for Throwable subclasses and stays false for all other types.
            isCheckedException = !RuntimeException.class.isAssignableFrom(classDef) &&
                                 !Error.class.isAssignableFrom(classDef);
            isRemoteExceptionOrSubclass = RemoteException.class.isAssignableFrom(classDef);
        } else {
            isException = false;
        }

        // This is the JVM descriptor form, e.g. java.lang.String gives "Ljava/lang/String;".
        setSignature("L" + c.getName().replace('.', '/') + ";");
    }

    /**
     * Initializes a type by adding parents, and methods.
     */
    protected void initialize(String idlName, Vector interfaceVec, Vector methodVec) {
        if (idlName == null)
            idlName = IDLNames.getTypeName(getName(), isBoxed());
        setIDLName(idlName);

        // Exceptions keep a separate IDL exception name.
        if (isException()) {
            isException = true;
            idlExceptionName = IDLNames.getExceptionName(idlName);
        }

        if (interfaceVec != null && interfaceVec.size() > 0) {
            // interfaces of this compound class
            this.interfaces = new CompoundType[interfaceVec.size()];
            // Every element must be a CompoundType, or copyInto throws ArrayStoreException.
            interfaceVec.copyInto(interfaces);
        } else {
            // After initialize, interfaces and methods are empty rather than null until destroy.
            this.interfaces = new CompoundType[0];
        }

        if (methodVec != null && methodVec.size() > 0) {
            // new methods of this compound class
            this.methods = new RemoteMethod[methodVec.size()];
            for (int i = 0; i < methods.length; i++) {
                Object o = methodVec.elementAt(i);
                // Entries may already be RemoteMethod objects, for example copied from interfaces,
                // or raw Method objects, which are wrapped with this type as their owner.
                if (o instanceof RemoteMethod) {
                    methods[i] = (RemoteMethod)o;
                } else {
                    methods[i] = new RemoteMethod(this, (Method)o);
                }
            }
            // Names are assigned over the whole array at once, after every slot is filled.
            IDLNames.setMethodNames(methods);
        } else {
            this.methods = new RemoteMethod[0];
        }
    }

    /**
     * Used to initialize the parent Type, when the parent
     * is needed for determining the methods of the actual
     * implementation.
     */
    protected void initParents() {
        // set the parent of this
        // to create the type for parent, if does not exist
        // create all types for any parents
        Class c = classDef.getSuperclass();
        // Object has no superclass, so its parent stays null.
        if (c != null) {
            parent = (CompoundType)makeType(c);
        }
    }

    //
    // Static Methods
    //

    /**
     * @return true iff classDef is exactly "java.rmi.RemoteException",
     * "java.io.IOException", "java.lang.Exception", or "java.lang.Throwable".
     */
    public static boolean isRemoteException(Class c) {
        // Only these exact classes count, not subclasses, so a method declaring only a subclass of
        // RemoteException does not pass isConformingRemoteMethod.
        if (c == RemoteException.class || c == IOException.class ||
            c == Exception.class || c == Throwable.class) {
            return true;
        }
        return false;
    }

    /**
     * @return true iff classDef is an array of, or implements org.omg.CORBA.portable.IDLEntity
     * and extends java.lang.Throwable
     */
     public static boolean isIDLEntityException(Class c) {
        // Array types are unwrapped to their innermost component, so an int[][] is tested as int.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        if (IDLEntity.class.isAssignableFrom(c) && Throwable.class.isAssignableFrom(c)) {
            return true;
        }
        return false;
    }

    /**
     * Determines if a given <var>Method</var> object represents
     * a conforming RMI remote method.
     * @return true if the <var>method</var> declares RemoteException
     * or one of its superclasses, and if no parameter or
     * return type derive from org.omg.CORBA.portable.IDLEntity and
     * java.lang.Throwable; otherwise it returns false.
     */
    protected static boolean isConformingRemoteMethod(Method m) {
        boolean mustThrowRemote = false;
        Class c[] = m.getExceptionTypes();
        for (int i = 0; i < c.length; i++) {
            if (isRemoteException(c[i])) {
                mustThrowRemote = true;
                break;
            }
        }
        boolean mustNotThrowIDL = false;
        // The return type is checked first, and parameters only when it passes. For example, an
        // IDLEntity exception array as a return value fails the method even if every parameter is
        // fine.
        if (isIDLEntityException(m.getReturnType())) {
            mustNotThrowIDL = true;
        } else  // but still fine if the return type is IDLEntity, just must not extend Throwable
        {
            Class pc[] = m.getParameterTypes();
            for (int i = 0; i < pc.length; i++) {
                if (isIDLEntityException(pc[i])) {
                    mustNotThrowIDL = true;
                    break;
                }
            }
        }
        return (mustThrowRemote && !mustNotThrowIDL);
    }

    /**
     * Adds all interface types implemented directly by the
     * <var>classDef</var> and puts them in the <var>list</var>.
     * An interface is accepted if it is java.rmi.Remote, a remote
     * interface or an abstract interface.
     * Returns false if any other interface is implemented.
     */
    protected static boolean addRemoteInterfaces(Class c, Vector list) {
        Class inf[] = c.getInterfaces();
        for (int i = 0; i < inf.length; i++) {
            Type t = makeType(inf[i]);
            // The first rejected interface stops the scan. The list may still hold interfaces
            // added before it.
            if (t.isType(0x2000) || t.isType(0x4000) || t.isType(0x1000))
            {
                list.addElement(t);
            } else {
                return false;
            }
        }
        return true;
    }

    protected static boolean addRemoteMethods(Class c, Vector list) {
        Class inf[] = c.getInterfaces();
        for (int i = 0; i < inf.length; i++) {
            // Superinterfaces are walked before this type's own declared methods, so inherited
            // methods enter the list first and win the duplicate check below.
            if (!addRemoteMethods(inf[i], list)) {
                return false;
            }
        }
        Method mds[] = c.getDeclaredMethods();
        for (int i = 0; i < mds.length; i++) {
            Method m = mds[i];
            Method k = null;
            // One non-conforming method rejects the whole type, not just that method.
            if (!isConformingRemoteMethod(m)) {
                return false;
            }
            // don't add the same method twice
            for (int j = 0; j < list.size(); j++) {
                if (isIdentical(m, (Method)list.elementAt(j))) {
                    k = (Method)list.elementAt(j);
                    break;
                }
            }
            if (k == null) {
                // first time this method is seen
                list.addElement(m);
            } else {
                // this method is encountered before
                // check which one derives: *this* class or the element 'k'?
                Class declaringK = k.getDeclaringClass();   // previous method's declaring class
                // The same name and parameter types reached again through a related declarer, such
                // as the same superinterface on two paths, is accepted and the entry found first
                // is kept. Unrelated declarers of one signature make the whole type
                // non-conforming.
                if (c==declaringK || inheritsFrom(c, declaringK) || inheritsFrom(declaringK, c)) {
                    // related declarations: the method already in the list is kept
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The 2 method objects represent the same method, if
     * these are described by the same signature: method name
     * and parameter types.
     */
    protected static boolean isIdentical(Method m1, Method m2) {
        // Return types and declared exceptions are ignored, so two methods differing only in those
        // compare identical.
        boolean result = true;
        if (m1.getName().equals(m2.getName())) {
            Class pc1[] = m1.getParameterTypes();
            Class pc2[] = m2.getParameterTypes();
            if (pc1.length == pc2.length) {
                for (int i = 0; i < pc1.length; i++) {
                    if (pc1[i] != pc2[i]) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Determines if a derived class or interface inherits
     * from another class or interface, directly or indirectly.
     */
    protected static boolean inheritsFrom(Class derived, Class ancestor) {
        // A type counts as inheriting from itself, and both superclasses and superinterfaces are
        // followed.
        if (derived == ancestor)
            return true;

        Class parent = derived.getSuperclass();
        if (parent != null && inheritsFrom(parent, ancestor)) {
            return true;
        }

        Class base[] = derived.getInterfaces();
        for (int i = 0; i < base.length; i++) {
            if (inheritsFrom(base[i], ancestor))
                return true;
        }

        return false;
    }

    /**
     * Creates an array of CompoundType objects that represent the
     * exceptions declared by <var>m</var>. Duplicates are removed.
     */
    protected static CompoundType[] getMethodExceptions(Method m) {
        Class exceptionTypes[] = m.getExceptionTypes();
        // Each declared exception is made into a type, so every one must be a compound type for
        // the cast to succeed.
        CompoundType compoundTypes[] = new CompoundType[exceptionTypes.length];
        for (int i = 0; i < exceptionTypes.length; i++) {
            compoundTypes[i] = (CompoundType)(Type.makeType(exceptionTypes[i]));
        }
        int dups = 0;
        // Every later equal entry is nulled and counted once, keeping the first occurrence in
        // declaration order. For example {A, B, A} becomes {A, B, null} with dups = 1, and the
        // result is {A, B}.
        for (int i = 0; i < compoundTypes.length; i++) {
            for (int j = 0; j < compoundTypes.length; j++) {
                if( i != j && compoundTypes[i] != null && compoundTypes[i].equals(compoundTypes[j])) {
                    compoundTypes[j] = null;
                    dups++;
                }
            }
        }
        if (dups > 0) {
            int i = 0;
            CompoundType nonDups[] = new CompoundType[compoundTypes.length - dups];
            for (int j = 0; j < compoundTypes.length; j++) {
                if (compoundTypes[j] != null) {
                    nonDups[i++] = compoundTypes[j];
                }
            }
            compoundTypes = nonDups;
        }
        return compoundTypes;
    }

    //
    // Private pattern-specific factory methods
    //

    /**
     * Special interfaces are:
     * Remote, Serializable, Externalizable, IDLEntity, org.omg.CORBA.Object and its subinterfaces.
     */
    private static CompoundType forSpecialInterface(Class nonPrimitive) {
        assert(nonPrimitive.isInterface());
        CompoundType ct = null;
        int extraType = 0;
        String name = nonPrimitive.getName();
        String idlName = null;
        if (nonPrimitive == Remote.class) {
            extraType = 0x1000;
            idlName = "java::rmi::Remote";
        } else if (nonPrimitive == Serializable.class) {
            extraType = 0x400;
            idlName = "java::io::Serializable";
        } else if (nonPrimitive == Externalizable.class) {
            extraType = 0x400;
            idlName = "java::io::Externalizable";
        } else if (nonPrimitive == IDLEntity.class) {
            extraType = 0x400;
            idlName = "org::omg::CORBA::portable::IDLEntity";
        } else if (nonPrimitive == org.omg.CORBA.Object.class) {
            extraType = 0x800;
            idlName = "Object";
        } else if (org.omg.CORBA.Object.class.isAssignableFrom(nonPrimitive)) {
            extraType = 0x800;
            idlName = IDLNames.getTypeName(name, false);
        }
        // Any other interface returns null and is classified by forCompound.
        if (extraType != 0) {
            int type = 0x20000000 | 0x8000000 | extraType;
            ct = new CompoundType(nonPrimitive, type);
            // The type is registered before initialize, so a lookup of this class made during
            // initialization finds this instance.
            putType(nonPrimitive, ct);
            ct.initialize(idlName, null, null);
        }
        return ct;
    }

    /**
     * Special classes are:
     * Object and String.
     */
    private static CompoundType forSpecialClass(Class nonPrimitive) {
        assert(!nonPrimitive.isInterface());
        int extraType = 0;
        String name = nonPrimitive.getName();
        String idlName = null;
        // Only Object and String are special, and every other class returns null.
        if (nonPrimitive == Object.class) {
            extraType = 0x400;
            idlName = "java::lang::_Object";
        } else if (nonPrimitive == String.class) {
            extraType = 0x200;
            idlName = "CORBA::WStringValue";
        }
        if (extraType != 0) {
            int type = 0x10000000 | 0x4000000 | extraType;
            CompoundType ct = new CompoundType(nonPrimitive, type);
            putType(nonPrimitive, ct);
            ct.initialize(idlName, null, null);
            return ct;
        }
        return null;
    }

    /**
     * Remote interface type:
     * addRemoteInterfaces and addRemoteMethods must be successful,
     * methods are stored in the new CompoundType.
     */
    private static CompoundType forRemote (Class nonPrimitive) {
        assert (nonPrimitive.isInterface() && Remote.class.isAssignableFrom(nonPrimitive));
        CompoundType ct = null;
        // collect all inherited remote interfaces and methods
        Vector inf = new Vector();
        Vector mt = new Vector();
        if (!addRemoteInterfaces(nonPrimitive, inf)) {
            return null;
        }
        if (!addRemoteMethods(nonPrimitive, mt)) {
            return null;
        }
        // creates a new compound interface
        int type = 0x8000000 | 0x2000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        ct.initialize(null, inf, mt);
        return ct;
    }

    /**
     * Abstract interface types are non-remote interfaces
     * for which addRemoteMethods must be successful.
     */
    private static CompoundType forAbstract (Class nonPrimitive) {
        assert (nonPrimitive.isInterface() && !Remote.class.isAssignableFrom(nonPrimitive));
        CompoundType ct = null;
        Vector mt = new Vector();
        if (!addRemoteMethods(nonPrimitive, mt)) {
            return null;
        }
        // creates a new compound type
        int type = 0x8000000 | 0x4000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        ct.initialize(null, null, mt);
        return ct;
    }

    private static CompoundType forImplementation(Class nonPrimitive) {
        assert(!nonPrimitive.isInterface() && Remote.class.isAssignableFrom(nonPrimitive));

        // collect all inherited remote interfaces and methods
        CompoundType ct = null;
        Vector inf = new Vector();
        Vector mt = new Vector();
        if (!isConformingImplementation(nonPrimitive, inf, mt)) {
            return null;
        }
        // creates a new compound class
        int type = 0x4000000 | 0x20000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        // The parent type is built before the methods are finalized.
        ct.initParents();

        // Only methods declared directly on the implementation class are searched, so a remote
        // method the class inherits without redeclaring keeps the exceptions of its interface
        // definition.
        Method mds[] = nonPrimitive.getDeclaredMethods();
        for (int i = 0; i < mt.size(); i++) {
            updateExceptions((RemoteMethod)mt.elementAt(i), mds);
        }
        ct.initialize(null, inf, mt);
        return ct;
    }


    private static boolean isConformingImplementation(Class nonPrimitive, Vector inf, Vector mt) {
        if (!addRemoteInterfaces(nonPrimitive, inf)) {
            return false;
        } else {
            boolean remoteInterfacesExist = false;
            for (int i = 0; i < inf.size(); i++) {
                CompoundType t = (CompoundType)inf.elementAt(i);
                // Methods are copied from every accepted interface, but the class conforms only if
                // at least one of them carries flag 0x2000 or 0x1000, the flags forRemote and
                // forSpecialInterface give to remote interfaces and Remote itself.
                if (t.isType(0x2000) || t.isType(0x1000)) {
                    remoteInterfacesExist = true;
                }
                copyRemoteMethods(t, mt);
            }
            if (!remoteInterfacesExist) {
                return false;
            }
        }
        return true;
    }

    private static void copyRemoteMethods(CompoundType t, Vector mt) {
        // Only types carrying forRemote's 0x2000 flag contribute methods, and recursion stops at
        // any other interface. The contains check compares with equals, so a method reached
        // through two interfaces is added once.
        if (t.isType(0x2000)) {
            RemoteMethod m[] = t.getMethods();
            for (int i = 0; i < m.length; i++) {
                RemoteMethod method = m[i];
                if (!mt.contains(method)) {
                    mt.addElement(method);
                }
            }
            CompoundType n[] = t.getInterfaces();
            for (int i = 0; i < n.length; i++) {
                copyRemoteMethods(n[i], mt);
            }
        }
    }

    private static void updateExceptions(RemoteMethod remoteMethod, Method[] implMethods) {
        Method definition = remoteMethod.getMethodDef();
        // Only the first implementation method with the same name and parameter types is used.
        for (int i = 0; i < implMethods.length; i++) {
            Method implMethod = implMethods[i];
            if (isIdentical(implMethod, definition)) {
                remoteMethod.setImplExceptions(getMethodExceptions(implMethod));
                break;
            }
        }
    }

    /**
     * New compound value class type:
     * Implements Java Serializable, but does not implement java.rmi.Remote.
     */
    private static CompoundType forValue(Class nonPrimitive) {
        assert(!nonPrimitive.isInterface() &&
               Serializable.class.isAssignableFrom(nonPrimitive) &&
               !Remote.class.isAssignableFrom(nonPrimitive));

        CompoundType ct = null;
        // creates a new compound class
        int type = 0x4000000 | 0x10000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        ct.initialize(null, null, null);
        return ct;
    }

    /**
     * New non-conforming Java interface (for detection and error reporting).
     */
    private static CompoundType forNCInterface(Class nonPrimitive) {
        assert(nonPrimitive.isInterface());
        CompoundType ct = null;
        int type = 0x8000000 | 0x8000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        ct.initialize(null, null, null);
        return ct;
    }

    /**
     * New non-conforming Java class (for detection and error reporting).
     */
    private static CompoundType forNCClass(Class nonPrimitive) {
        assert(nonPrimitive.isInterface() == false);
        CompoundType ct = null;
        int type = 0x4000000 | 0x40000;
        ct = new CompoundType(nonPrimitive, type);
        putType(nonPrimitive, ct);
        ct.initialize(null, null, null);
        return ct;
    }

}
