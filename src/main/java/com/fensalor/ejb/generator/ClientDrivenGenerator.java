package com.fensalor.ejb.generator;

import com.fensalor.corba.rmi.Util;
import com.fensalor.corba.rmi.generator.StubGenerator;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.util.Utils;
import com.fensalor.util.asm.AsmType;
import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates the classes of the client views of a session or entity bean. Every view class holds
 * a public static __method_table (MethodDesc[]), built by its static initializer in the order of
 * the validator's method table, and each generated method passes its arguments to the bean's
 * Component with the MethodDesc of its index.
 * In SERVER mode the classes are added to the module class loader; in CLIENT mode the stubs of the
 * remote interfaces and the business remote adapter are written for the client.
 */
final class ClientDrivenGenerator extends EJBValidator {

    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_PRIVATE = 0x0002;
    private static final int ACC_STATIC = 0x0008;
    private static final int ACC_FINAL = 0x0010;
    private static final int ACC_TRANSIENT = 0x0080;

    private static final String METHOD_TABLE = "__method_table";
    private static final String COMPONENT_FIELD = "__component" + Container.LOCALBEAN_GEN_MEMBER_SUFFIX;
    private static final Class METHOD_TABLE_TYPE = MethodDesc[].class;

    /** The home class being generated: its static initializer also looks up the ejbPostCreate methods. */
    private String currentHome;

    ClientDrivenGenerator(Environment env, EJBModel model) {
        super(env, model);
    }

    @Override
    void generate(int mode) {
        if (mode == Environment.CLIENT) {
            generateClient();
            return;
        }
        // The adapter of the business remote view comes first: the business object implements it.
        if (model.getBusinessRemote() != null) {
            Class adapter = generateRemoteAdapter();
            initRemoteBusiness();
            generateViewObject(methodTableDeclaringClass, GeneratorConstants.container_EJBObjectAdapterImpl,
                               new Class[] { adapter }, true);
            String proxyName = model.getRemoteInterfaceProxy();
            Class proxy = env.addClass(proxyName,
                    EJBProxyGenerator.generateProxy(proxyName, adapter, model.getBusinessRemote()),
                    ejbClass, false);
            model.setBusinessRemoteProxyClass(proxy);
        }
        if (model.getBusinessLocal() != null) {
            initLocalBusiness();
            generateViewObject(methodTableDeclaringClass, GeneratorConstants.container_EJBLocalObjectProxy,
                               model.getBusinessLocal(), false);
        }
        if (model.isSession() && model.isLocalBean()) {
            initLocalBean();
            generateBeanView(methodTableDeclaringClass);
        }
        if (model.isSession() && model.isWebServiceEJB()) {
            initWebServiceBean();
            generateBeanView(methodTableDeclaringClass);
        }
        if (model.getHome() != null) {
            initRemote();
            generateHome(model.getRemoteHomeImpl(), GeneratorConstants.container_EJBHomeImpl);
            generateViewObject(methodTableDeclaringClass, GeneratorConstants.container_EJBObjectImpl,
                               new Class[] { compClass }, false);
        }
        if (model.getLocalHome() != null) {
            initLocal();
            generateHome(model.getLocalHomeImpl(), GeneratorConstants.container_EJBLocalHomeImpl);
            generateViewObject(methodTableDeclaringClass, GeneratorConstants.container_EJBLocalObjectImpl,
                               new Class[] { compClass }, false);
        }
        if (isCMP && schema.pkey.isCompound)
            generateCMPKey(((EntityBeanModel)model).getPrimaryKeyImpl());
        if (isCMP20)
            generateCMPState(model.getCMPStateImpl());
    }

    /**
     * The client of a remote view needs the stubs of the home and remote interfaces and, for a
     * business remote view, the adapter interface and its stub.
     */
    private void generateClient() {
        if (model.getHome() != null) {
            addStub(model.getHome());
            addStub(model.getRemote());
        }
        if (model.getBusinessRemote() != null)
            addStub(generateRemoteAdapter());
    }

    private void addStub(Class intf) {
        String stubName = Util.stubName(intf.getName());
        byte[] code = StubGenerator.generateStub(intf, stubName, env.getEnablePassByReference());
        // The stub generator gives no stub for a type that is not a remote interface.
        if (code != null)
            env.addClass(stubName, code, ejbClass, false);
    }

    /**
     * Returns the adapter of the business remote interfaces as added to the module loader, and
     * records it in the model for the container.
     */
    private Class generateRemoteAdapter() {
        String adapterName = model.getRemoteInterfaceAdapter();
        byte[] code = EJBProxyGenerator.generateAdapter(adapterName, model.getBusinessRemote());
        Class adapter = env.addClass(adapterName, code, ejbClass, false);
        model.setBusinessRemoteAdapterClass(adapter);
        // An environment that only writes the classes (ejbgen) gives no class back: the business
        // object and the proxy still need the adapter type, read from a loader of its own.
        if (adapter == null)
            adapter = new DefiningLoader(ejbClass.getClassLoader()).define(adapterName, code);
        return adapter;
    }

    //
    // The view classes
    //

    /**
     * An object view: a subclass of base (EJBObjectImpl, EJBLocalObjectImpl, EJBObjectAdapterImpl
     * or EJBLocalObjectProxy) implementing the view interfaces. Standard methods that the base
     * implements are left to it; every other entry of the table becomes a call of the component.
     */
    private void generateViewObject(String className, Class base, Class[] intfs, boolean remoteBusiness) {
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC | ACC_FINAL, className, base, intfs);
        addMethodTable(a, className);
        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(base.getName(), "<init>", "()V")
            .RETURN().end();

        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            Method m = md.getMethod();
            if (md.isStandard() && !Modifier.isAbstract(findMethod(base, m)))
                continue;
            Class[] exceptions = m.getExceptionTypes();
            if (remoteBusiness)
                exceptions = addRemoteException(exceptions);
            MethodAssembly ma = a.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(),
                                            m.getParameterTypes(), exceptions);
            ma.THIS().INVOKEVIRTUAL(base.getName(), "getComponent", GeneratorConstants.container_Component);
            invokeComponent(ma, className, i, m, GeneratorConstants._Component__invoke);
            returnValue(ma, m.getReturnType());
            ma.end();
        }
        env.addClass(className, a.end(), ejbClass, false);
    }

    /**
     * The no-interface and web-service views: a subclass of the bean class that holds its
     * component and overrides each public method of the table with a call of the component.
     */
    private void generateBeanView(String className) {
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC, className, ejbClass, null);
        addMethodTable(a, className);
        a.addField(ACC_PRIVATE | ACC_TRANSIENT, COMPONENT_FIELD, GeneratorConstants.container_Component);
        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(ejbClass.getName(), "<init>", "()V")
            .RETURN().end();
        a.newMethod(ACC_PUBLIC, "setComponent" + Container.LOCALBEAN_GEN_MEMBER_SUFFIX, void.class,
                    new Class[] { GeneratorConstants.container_Component }, null)
            .THIS().ALOAD(1).PUTFIELD(className, COMPONENT_FIELD, GeneratorConstants.container_Component)
            .RETURN().end();

        for (int i = 0; i < methodTable.length; i++) {
            Method m = methodTable[i].getMethod();
            int mod = m.getModifiers();
            // Final and static methods cannot be overridden; they run on the view object itself.
            if (Modifier.isFinal(mod) || Modifier.isStatic(mod))
                continue;
            MethodAssembly ma = a.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(),
                                            m.getParameterTypes(), m.getExceptionTypes());
            ma.THIS().GETFIELD(className, COMPONENT_FIELD, GeneratorConstants.container_Component);
            invokeComponent(ma, className, i, m, GeneratorConstants._Component__invoke);
            returnValue(ma, m.getReturnType());
            ma.end();
        }
        env.addClass(className, a.end(), ejbClass, false);
    }

    /**
     * A home view: create methods make a new component, run the create through it and return its
     * component object; home business methods of an entity run through a new component as well.
     * Find methods go through the entity container: findByPrimaryKey and single-object finders
     * return the found component's object, multi-object finders a collection of them.
     */
    private void generateHome(String className, Class base) {
        currentHome = className;
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC | ACC_FINAL, className, base, new Class[] { homeClass });
        addMethodTable(a, className);
        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(base.getName(), "<init>", "()V")
            .RETURN().end();

        Method getObject = isLocal ? GeneratorConstants._Component__getEJBLocalObject
                                   : GeneratorConstants._Component__getEJBObject;
        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            if (!md.isHome())
                continue;
            Method m = md.getMethod();
            if (md.isStandard() && !Modifier.isAbstract(findMethod(base, m)))
                continue;
            Class rtype = m.getReturnType();
            MethodAssembly ma = a.newMethod(ACC_PUBLIC, m.getName(), rtype,
                                            m.getParameterTypes(), m.getExceptionTypes());
            if (md.isCreate() && isEntity) {
                generateEntityCreate(ma, className, base, i, m, getObject);
            } else if (md.isCreate()) {
                // Component c = getContainer().createComponent();
                ma.THIS().INVOKEVIRTUAL(base.getName(), "getContainer", GeneratorConstants.container_Container)
                  .INVOKE(GeneratorConstants._Container__createComponent);
                int slot = localSlot(m);
                ma.ASTORE(slot);
                // A stateless bean's instances are made by its pool: create only hands out the
                // component's object.
                if (!isStatelessSession) {
                    ma.ALOAD(slot);
                    invokeComponent(ma, className, i, m, GeneratorConstants._Component__invokeCreate);
                    ma.POP();
                }
                ma.ALOAD(slot);
                ma.INVOKE(getObject).CHECKCAST(rtype).ARETURN();
            } else {
                // A finder, or an entity home business method (run on a pooled instance as well).
                generateFinder(ma, className, base, i, m, getObject);
            }
            ma.end();
        }
        env.addClass(className, a.end(), ejbClass, false);
    }

    /**
     * The create of an entity: ejbCreate on the instance of a new component gives the key (null
     * for CMP, where the persistence manager reads it), postCreate records it, then ejbPostCreate
     * runs; the component's object is returned.
     */
    private void generateEntityCreate(MethodAssembly ma, String className, Class base, int index,
                                      Method m, Method getObject) {
        int slot = localSlot(m);
        int compSlot = slot, beanSlot = slot + 1, errSlot = slot + 2;
        ma.THIS().INVOKEVIRTUAL(base.getName(), "getContainer", GeneratorConstants.container_Container)
          .INVOKE(GeneratorConstants._Container__createComponent).ASTORE(compSlot);
        ma.ACONST_NULL().ASTORE(errSlot);
        com.fensalor.util.asm.Label start = ma.label();
        ma.ALOAD(compSlot);
        ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
        ma.INVOKE(GeneratorConstants._Component__preCreate);
        ma.INVOKE(GeneratorConstants._Context__getEJB).ASTORE(beanSlot);
        // c.postCreate(ejbCreateX(args))
        ma.ALOAD(compSlot);
        ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
        ma.INVOKEVIRTUAL(GeneratorConstants.container_MethodDesc.getName(), "getEjbMethod",
                         GeneratorConstants.java_lang_reflect_Method);
        ma.ALOAD(beanSlot);
        pushArgs(ma, m);
        ma.INVOKEVIRTUAL("java.lang.reflect.Method", "invoke", Object.class, Object.class, Object[].class);
        ma.INVOKE(GeneratorConstants._Component__postCreate);
        // ejbPostCreateX(args)
        ma.GETSTATIC(className, postCreateField(index), GeneratorConstants.java_lang_reflect_Method);
        ma.ALOAD(beanSlot);
        pushArgs(ma, m);
        ma.INVOKEVIRTUAL("java.lang.reflect.Method", "invoke", Object.class, Object.class, Object[].class);
        ma.POP();
        com.fensalor.util.asm.Label end = ma.label();
        com.fensalor.util.asm.Label after = new com.fensalor.util.asm.Label();
        ma.GOTO(after);
        com.fensalor.util.asm.Label handlerITE = ma.label();
        ma.INVOKEVIRTUAL("java.lang.reflect.InvocationTargetException", "getTargetException", Throwable.class);
        ma.ASTORE(errSlot);
        ma.GOTO(after);
        com.fensalor.util.asm.Label handler = ma.label();
        ma.ASTORE(errSlot);
        ma.label(after);
        ma.TryCatchBlock(start, end, handlerITE, java.lang.reflect.InvocationTargetException.class);
        ma.TryCatchBlock(start, end, handler, Throwable.class);
        ma.ALOAD(compSlot).ALOAD(errSlot).INVOKE(GeneratorConstants._Component__postInvoke);
        ma.DUP();
        com.fensalor.util.asm.Label ok = new com.fensalor.util.asm.Label();
        ma.IFNULL(ok);
        ma.ATHROW();
        ma.label(ok);
        ma.POP();
        ma.ALOAD(compSlot).INVOKE(getObject).CHECKCAST(m.getReturnType()).ARETURN();
    }

    private static String postCreateField(int index) {
        return "$ejbPostCreate_" + index;
    }

    /**
     * A finder of an entity home. The bean-managed finder (or the persistence manager for CMP)
     * is called through the entity container's preInvoke/postInvoke around it; a key result is
     * turned into the component object, a collection or enumeration result into an
     * ObjectCollection of component objects. An entity home business method goes the same way as a
     * bean-managed finder (ejbHome method on a pooled instance) and returns its result as it is.
     */
    private void generateFinder(MethodAssembly ma, String className, Class base, int index,
                                Method m, Method getObject) {
        Class rtype = m.getReturnType();
        int slot = localSlot(m);
        int ecSlot = slot, resSlot = slot + 1, errSlot = slot + 2, itSlot = slot + 3, colSlot = slot + 4;
        Class ec = GeneratorConstants.container_EntityContainer;
        // EntityContainer ec = (EntityContainer) getContainer();
        ma.THIS().INVOKEVIRTUAL(base.getName(), "getContainer", GeneratorConstants.container_Container)
          .CHECKCAST(ec).ASTORE(ecSlot);
        ma.ACONST_NULL().ASTORE(resSlot);
        ma.ACONST_NULL().ASTORE(errSlot);
        com.fensalor.util.asm.Label start = ma.label();
        // Context ctx = ec.preInvoke(md)
        ma.ALOAD(ecSlot);
        ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
        ma.INVOKE(GeneratorConstants._EntityContainer__preInvoke);
        if (isCMP && methodTable[index].isFind()) {
            // result = ec.getPersistenceManager().ejbFind[Collection](md.getMethod(), args)
            ma.POP();
            if (methodTable[index].isFindByPrimaryKey()) {
                // ec.findComponent(key) (entity cache, then ejbFindByPrimaryKey); result = key
                ma.ALOAD(ecSlot).ALOAD(1).INVOKE(GeneratorConstants._EntityContainer__findComponent).POP();
                ma.ALOAD(1);
            } else {
                ma.ALOAD(ecSlot).INVOKE(GeneratorConstants._EntityContainer__getPersistenceManager);
                ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
                ma.INVOKE(GeneratorConstants._MethodDesc__getMethod);
                pushArgs(ma, m);
                if (rtype == GeneratorConstants.java_util_Collection || rtype == GeneratorConstants.java_util_Enumeration)
                    ma.INVOKE(GeneratorConstants._PersistenceManager__ejbFindCollection);
                else
                    ma.INVOKE(GeneratorConstants._PersistenceManager__ejbFind);
            }
        } else {
            // result = md.getEjbMethod().invoke(ctx.getEJB(), args)
            ma.INVOKE(GeneratorConstants._Context__getEJB);
            ma.ASTORE(resSlot);
            ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
            ma.INVOKEVIRTUAL(GeneratorConstants.container_MethodDesc.getName(), "getEjbMethod",
                             GeneratorConstants.java_lang_reflect_Method);
            ma.ALOAD(resSlot);
            pushArgs(ma, m);
            ma.INVOKEVIRTUAL("java.lang.reflect.Method", "invoke", Object.class, Object.class, Object[].class);
        }
        ma.ASTORE(resSlot);
        com.fensalor.util.asm.Label end = ma.label();
        com.fensalor.util.asm.Label after = new com.fensalor.util.asm.Label();
        ma.GOTO(after);
        com.fensalor.util.asm.Label handlerITE = ma.label();
        ma.INVOKEVIRTUAL("java.lang.reflect.InvocationTargetException", "getTargetException", Throwable.class);
        ma.ASTORE(errSlot);
        ma.GOTO(after);
        com.fensalor.util.asm.Label handler = ma.label();
        ma.ASTORE(errSlot);
        ma.label(after);
        ma.TryCatchBlock(start, end, handlerITE, java.lang.reflect.InvocationTargetException.class);
        ma.TryCatchBlock(start, end, handler, Throwable.class);
        // err = ec.postInvoke(err); if (err != null) throw err;
        ma.ALOAD(ecSlot).ALOAD(errSlot).INVOKE(GeneratorConstants._EntityContainer__postInvoke);
        ma.DUP();
        com.fensalor.util.asm.Label ok = new com.fensalor.util.asm.Label();
        ma.IFNULL(ok);
        ma.ATHROW();
        ma.label(ok);
        ma.POP();

        if (!methodTable[index].isFind()) {
            // a home business method returns the bean's result
            ma.ALOAD(resSlot);
            returnValue(ma, rtype);
        } else if (rtype == GeneratorConstants.java_util_Collection || rtype == GeneratorConstants.java_util_Enumeration) {
            // ObjectCollection c = new ObjectCollection(); for each key: c.addElement(object)
            ma.NEW(GeneratorConstants.portable_ObjectCollection).DUP()
              .INVOKESPECIAL(GeneratorConstants.portable_ObjectCollection, "<init>", void.class)
              .ASTORE(colSlot);
            ma.ALOAD(resSlot);
            boolean enumeration = isCMP || rtype == GeneratorConstants.java_util_Enumeration;
            if (!enumeration)
                ma.CHECKCAST(GeneratorConstants.java_util_Collection).INVOKE(GeneratorConstants._Collection__iterator);
            else
                ma.CHECKCAST(GeneratorConstants.java_util_Enumeration);
            ma.ASTORE(itSlot);
            com.fensalor.util.asm.Label loop = ma.label();
            com.fensalor.util.asm.Label done = new com.fensalor.util.asm.Label();
            ma.ALOAD(itSlot);
            ma.INVOKE(enumeration ? GeneratorConstants._Enumeration__hasMoreElements : GeneratorConstants._Iterator__hasNext);
            ma.IFEQ(done);
            ma.ALOAD(colSlot);
            ma.ALOAD(ecSlot).ALOAD(itSlot);
            ma.INVOKE(enumeration ? GeneratorConstants._Enumeration__nextElement : GeneratorConstants._Iterator__next);
            ma.INVOKE(GeneratorConstants._EntityContainer__getComponent);
            ma.INVOKE(getObject);
            ma.INVOKE(GeneratorConstants._ObjectCollection__addElement);
            ma.GOTO(loop);
            ma.label(done);
            ma.ALOAD(colSlot).ARETURN();
        } else {
            // return ec.getComponent(key).getEJB[Local]Object();
            ma.ALOAD(ecSlot).ALOAD(resSlot).INVOKE(GeneratorConstants._EntityContainer__getComponent);
            ma.INVOKE(getObject).CHECKCAST(rtype).ARETURN();
        }
    }

    //
    // CMP classes
    //

    /**
     * The compound primary key used at run time: a subclass of the key class whose equals and
     * hashCode compare the key fields (boxed, as java.util.Arrays does).
     */
    private void generateCMPKey(String className) {
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC, className, primKeyClass, null);
        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(primKeyClass.getName(), "<init>", "()V")
            .RETURN().end();

        // private static Object[] __CMP_values(K key)
        MethodAssembly ma = a.newMethod(ACC_PRIVATE | ACC_STATIC, "__CMP_values", Object[].class,
                                        new Class[] { primKeyClass }, null);
        CMPField[] keys = schema.pkey.keyFields;
        ma.PUSH(keys.length).ANEWARRAY(Object.class);
        for (int i = 0; i < keys.length; i++) {
            java.lang.reflect.Field f = keys[i].field;
            ma.DUP().PUSH(i).ALOAD(0).GETFIELD(f.getDeclaringClass(), f.getName(), f.getType());
            box(ma, f.getType());
            ma.AASTORE();
        }
        ma.ARETURN().end();

        ma = a.newMethod(ACC_PUBLIC, "hashCode", int.class, new Class[0], null);
        ma.THIS().INVOKESTATIC(className, "__CMP_values", Object[].class, primKeyClass)
          .INVOKESTATIC(GeneratorConstants.java_util_Arrays.getName(), "hashCode", int.class, Object[].class)
          .XRETURN(int.class).end();

        ma = a.newMethod(ACC_PUBLIC, "equals", boolean.class, new Class[] { Object.class }, null);
        com.fensalor.util.asm.Label no = new com.fensalor.util.asm.Label();
        ma.ALOAD(1).INSTANCEOF(primKeyClass).IFEQ(no);
        ma.THIS().INVOKESTATIC(className, "__CMP_values", Object[].class, primKeyClass);
        ma.ALOAD(1).CHECKCAST(primKeyClass).INVOKESTATIC(className, "__CMP_values", Object[].class, primKeyClass);
        ma.INVOKESTATIC(GeneratorConstants.java_util_Arrays.getName(), "equals", boolean.class, Object[].class, Object[].class);
        ma.XRETURN(boolean.class);
        ma.label(no);
        ma.PUSH(0).XRETURN(boolean.class).end();

        env.addClass(className, a.end(), ejbClass, false);
    }

    /**
     * The concrete class of a CMP 2.x bean: it holds the persistent state in public fields
     * __CMP_state_name with a flag __CMP_flag_name each (0 not loaded, 1 loaded, 2 changed), and
     * implements the abstract accessors, ejbSelect and ejbQuery methods through the persistence
     * manager, and CMPState.
     */
    private void generateCMPState(String className) {
        Class pm = GeneratorConstants.persistence_PersistenceManager;
        Class ctxType = GeneratorConstants.javax_ejb_EntityContext;
        ClassAssembly a = new ClassAssembly(ACC_PUBLIC, className, ejbClass,
                                            new Class[] { GeneratorConstants.persistence_CMPState });
        a.addField(ACC_PRIVATE | ACC_TRANSIENT, "__CMP_ctx", ctxType);
        a.addField(ACC_PRIVATE | ACC_TRANSIENT, "__CMP_pm", pm);
        a.addField(ACC_PRIVATE, "__CMP_status", int.class);

        // The state fields: CMP fields, CMR fields and the foreign key fields of CMR fields.
        List<String> names = Utils.newList();
        List<Class> types = Utils.newList();
        Set<String> declared = new HashSet<String>();
        for (CMPField f : schema.cmpFields) {
            if (f.specified)
                addStateField(a, f.getStateFieldName(), f.getFlagFieldName(), fieldType(f), names, types, declared);
        }
        for (CMRField f : schema.cmrFields) {
            addStateField(a, f.getStateFieldName(), f.getFlagFieldName(), Object.class, names, types, declared);
            if (f.fkey != null) {
                for (CMPField ef : f.fkey.cmpFields)
                    addStateField(a, ef.getStateFieldName(), null, ef.type, names, types, declared);
            }
        }

        // Abstract methods of the bean that are called through the persistence manager.
        List<Method> selects = Utils.newList();
        for (Method m : getClassMethods(ejbClass)) {
            if (Modifier.isAbstract(m.getModifiers()) && m.getName().startsWith("ejbSelect"))
                selects.add(m);
        }

        MethodAssembly ma = a.newMethod(ACC_STATIC, "<clinit>", "()V", null);
        for (int i = 0; i < selects.size(); i++) {
            a.addField(ACC_PRIVATE | ACC_STATIC, "$select_" + i, Method.class);
            pushMethod(ma, selects.get(i));
            ma.PUTSTATIC(className, "$select_" + i, Method.class);
        }
        ma.RETURN().end();

        a.newMethod(ACC_PUBLIC, "<init>", "()V", null)
            .THIS().INVOKESPECIAL(ejbClass.getName(), "<init>", "()V")
            .RETURN().end();

        // The entity context is kept when the container sets it.
        ma = a.newMethod(ACC_PUBLIC, "setEntityContext", void.class, new Class[] { ctxType }, null);
        ma.THIS().ALOAD(1).PUTFIELD(className, "__CMP_ctx", ctxType);
        if (!Modifier.isAbstract(findMethod(ejbClass, "setEntityContext", ctxType)))
            ma.THIS().ALOAD(1).INVOKESPECIAL(ejbClass, "setEntityContext", void.class, ctxType);
        ma.RETURN().end();

        a.newMethod(ACC_PUBLIC, "__CMP_getEntityContext", ctxType, new Class[0], null)
            .THIS().GETFIELD(className, "__CMP_ctx", ctxType).ARETURN().end();
        a.newMethod(ACC_PUBLIC, "__CMP_getStatus", int.class, new Class[0], null)
            .THIS().GETFIELD(className, "__CMP_status", int.class).XRETURN(int.class).end();
        a.newMethod(ACC_PUBLIC, "__CMP_setStatus", void.class, new Class[] { int.class }, null)
            .THIS().ILOAD(1).PUTFIELD(className, "__CMP_status", int.class).RETURN().end();
        a.newMethod(ACC_PUBLIC, "__CMP_setPersistenceManager", void.class, new Class[] { pm }, null)
            .THIS().ALOAD(1).PUTFIELD(className, "__CMP_pm", pm).RETURN().end();
        ma = a.newMethod(ACC_PUBLIC, "__CMP_reset", void.class, new Class[0], null);
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            ma.THIS().XCONST_0(types.get(i)).PUTFIELD(className, n, types.get(i));
        }
        ma.RETURN().end();

        // CMP field accessors: a getter loads the field's load unit on first use after the
        // instance is created; a setter tells the manager and marks the field changed.
        for (CMPField f : schema.cmpFields) {
            if (!f.specified)
                continue;
            Class type = fieldType(f);
            if (f.getter != null && Modifier.isAbstract(f.getter.getModifiers())) {
                ma = a.newMethod(ACC_PUBLIC, f.getter.getName(), f.getter.getReturnType(), new Class[0], null);
                com.fensalor.util.asm.Label loaded = new com.fensalor.util.asm.Label();
                ma.THIS().GETFIELD(className, f.getFlagFieldName(), byte.class).IFNE(loaded);
                ma.THIS().GETFIELD(className, "__CMP_status", int.class).PUSH(1).IF_ICMPLE(loaded);
                ma.THIS().GETFIELD(className, "__CMP_pm", pm).THIS().LDC(f.name)
                  .INVOKE(GeneratorConstants._PersistenceManager__getCmpField);
                ma.label(loaded);
                ma.THIS().GETFIELD(className, f.getStateFieldName(), type).XRETURN(type).end();
            }
            if (f.setter != null && Modifier.isAbstract(f.setter.getModifiers())) {
                boolean key = schema.pkey.getKeyField(f.name) != null;
                ma = a.newMethod(ACC_PUBLIC, f.setter.getName(), void.class, new Class[] { type }, null);
                ma.THIS().GETFIELD(className, "__CMP_pm", pm).THIS().LDC(f.name)
                  .INVOKE(key ? GeneratorConstants._PersistenceManager__setPrimaryKeyField
                              : GeneratorConstants._PersistenceManager__setCmpField);
                ma.THIS().XLOAD(1, type).PUTFIELD(className, f.getStateFieldName(), type);
                ma.THIS().PUSH(2).PUTFIELD(className, f.getFlagFieldName(), byte.class);
                ma.RETURN().end();
            }
        }

        // CMR field accessors go through the persistence manager.
        for (CMRField f : schema.cmrFields) {
            if (f.getter != null && Modifier.isAbstract(f.getter.getModifiers())) {
                Class rtype = f.getter.getReturnType();
                ma = a.newMethod(ACC_PUBLIC, f.getter.getName(), rtype, new Class[0], null);
                ma.THIS().GETFIELD(className, "__CMP_pm", pm).THIS().LDC(f.name)
                  .INVOKE(GeneratorConstants._PersistenceManager__getCmrField)
                  .CHECKCAST(rtype).ARETURN().end();
            }
            if (f.setter != null && Modifier.isAbstract(f.setter.getModifiers())) {
                Class ptype = f.setter.getParameterTypes()[0];
                ma = a.newMethod(ACC_PUBLIC, f.setter.getName(), void.class, new Class[] { ptype }, null);
                ma.THIS().GETFIELD(className, "__CMP_pm", pm).THIS().LDC(f.name).ALOAD(1)
                  .INVOKE(GeneratorConstants._PersistenceManager__setCmrField)
                  .POP().RETURN().end();
            }
        }

        // ejbSelect methods and the dynamic ejbQuery.
        for (int i = 0; i < selects.size(); i++) {
            Method m = selects.get(i);
            ma = a.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(), m.getParameterTypes(),
                             m.getExceptionTypes());
            ma.THIS().GETFIELD(className, "__CMP_pm", pm);
            ma.GETSTATIC(className, "$select_" + i, Method.class);
            pushArgs(ma, m);
            ma.INVOKE(GeneratorConstants._PersistenceManager__ejbSelect);
            returnValue(ma, m.getReturnType());
            ma.end();
        }
        Method query = GeneratorConstants._PersistenceManager__ejbQuery;
        if (Modifier.isAbstract(findMethod(ejbClass, query.getName(), query.getParameterTypes()))) {
            ma = a.newMethod(ACC_PUBLIC, query.getName(), query.getReturnType(), query.getParameterTypes(),
                             new Class[] { GeneratorConstants.javax_ejb_FinderException });
            ma.THIS().GETFIELD(className, "__CMP_pm", pm).ALOAD(1).ILOAD(2).ALOAD(3).ALOAD(4)
              .INVOKE(query).ARETURN().end();
        }

        env.addClass(className, a.end(), ejbClass, false);
    }

    private static Class fieldType(CMPField f) {
        if (f.type != null)
            return f.type;
        return f.getter != null ? f.getter.getReturnType() : Object.class;
    }

    /** A public state field and its public byte flag (when flagName is not null), once each. */
    private static void addStateField(ClassAssembly a, String name, String flagName, Class type,
                                      List<String> names, List<Class> types, Set<String> declared) {
        if (declared.add(name)) {
            a.addField(ACC_PUBLIC, name, type);
            names.add(name);
            types.add(type);
        }
        if (flagName != null && declared.add(flagName)) {
            a.addField(ACC_PUBLIC, flagName, byte.class);
            names.add(flagName);
            types.add(byte.class);
        }
    }

    /** The modifiers of the public method of cls with that signature (abstract if none). */
    private static int findMethod(Class cls, String name, Class... params) {
        try {
            return cls.getMethod(name, params).getModifiers();
        } catch (NoSuchMethodException e) {
            return Modifier.ABSTRACT;
        }
    }

    //
    // Code helpers
    //

    /**
     * The method table: a public static field, filled by the static initializer with a
     * MethodDesc(interface method, bean method, type) per entry. The methods are looked up with
     * getDeclaredMethod on their declaring classes.
     */
    private void addMethodTable(ClassAssembly a, String className) {
        a.addField(ACC_PUBLIC | ACC_STATIC, METHOD_TABLE, METHOD_TABLE_TYPE);
        MethodAssembly ma = a.newMethod(ACC_STATIC, "<clinit>", "()V", null);
        ma.PUSH(methodTable.length).ANEWARRAY(GeneratorConstants.container_MethodDesc);
        for (int i = 0; i < methodTable.length; i++) {
            MethodDesc md = methodTable[i];
            ma.DUP().PUSH(i);
            ma.NEW(GeneratorConstants.container_MethodDesc).DUP();
            pushMethod(ma, md.getMethod());
            pushMethod(ma, md.getEjbMethod());
            ma.PUSH(md.getType());
            ma.INVOKE(GeneratorConstants._MethodDesc__init);
            ma.AASTORE();
        }
        ma.PUTSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE);
        if (isEntity && homeClass != null && className.equals(currentHome)) {
            for (int i = 0; i < methodTable.length; i++) {
                MethodDesc md = methodTable[i];
                if (!md.isHome() || !md.isCreate())
                    continue;
                Method pm;
                try {
                    pm = ejbClass.getMethod("ejbPost" + Utils.capitalize(md.getName()),
                                            md.getMethod().getParameterTypes());
                } catch (NoSuchMethodException e) {
                    env.error(sm.get("ejbc.006", new Object[] { "ejbPost" + Utils.capitalize(md.getName()),
                        ejbClass.getName(), md.getName(), homeClass.getName() }));
                    continue;
                }
                a.addField(ACC_PRIVATE | ACC_STATIC, postCreateField(i), GeneratorConstants.java_lang_reflect_Method);
                pushMethod(ma, pm);
                ma.PUTSTATIC(className, postCreateField(i), GeneratorConstants.java_lang_reflect_Method);
            }
        }
        ma.RETURN().end();
    }

    private void pushMethod(MethodAssembly ma, Method m) {
        if (m == null) {
            ma.ACONST_NULL();
            return;
        }
        pushClass(ma, m.getDeclaringClass());
        ma.LDC(m.getName());
        Class[] types = m.getParameterTypes();
        ma.PUSH(types.length).ANEWARRAY(GeneratorConstants.java_lang_Class);
        for (int j = 0; j < types.length; j++) {
            ma.DUP().PUSH(j);
            pushClass(ma, types[j]);
            ma.AASTORE();
        }
        ma.INVOKEVIRTUAL("java.lang.Class", "getDeclaredMethod", Method.class, String.class, Class[].class);
    }

    /** A class constant; a primitive type is read from its wrapper's TYPE field. */
    private static void pushClass(MethodAssembly ma, Class c) {
        if (c.isPrimitive())
            ma.GETSTATIC(Utils.getWrapperClass(c).getName(), "TYPE", Class.class);
        else
            ma.CLASS(c);
    }

    /**
     * With the component on the stack: pushes __method_table[index] and the boxed arguments, and
     * invokes the given Component method; its result is left on the stack.
     */
    private static void invokeComponent(MethodAssembly ma, String className, int index, Method m, Method invoke) {
        ma.GETSTATIC(className, METHOD_TABLE, METHOD_TABLE_TYPE).PUSH(index).AALOAD();
        pushArgs(ma, m);
        ma.INVOKE(invoke);
    }

    /** Pushes the arguments of the method being generated as an Object[], primitives boxed. */
    private static void pushArgs(MethodAssembly ma, Method m) {
        Class[] types = m.getParameterTypes();
        ma.PUSH(types.length).ANEWARRAY(Object.class);
        for (int i = 0, s = 1; i < types.length; i++) {
            ma.DUP().PUSH(i).XLOAD(s, types[i]);
            box(ma, types[i]);
            ma.AASTORE();
            s += AsmType.getSize(types[i]);
        }
    }

    private static void box(MethodAssembly ma, Class type) {
        if (type.isPrimitive()) {
            Class w = Utils.getWrapperClass(type);
            ma.INVOKESTATIC(w.getName(), "valueOf", w, type);
        }
    }

    /** Returns the Object on the stack as the given type: unboxed, cast, or dropped for void. */
    private static void returnValue(MethodAssembly ma, Class type) {
        if (type == void.class) {
            ma.POP().RETURN();
        } else if (type.isPrimitive()) {
            Class w = Utils.getWrapperClass(type);
            ma.CHECKCAST(w).INVOKEVIRTUAL(w.getName(), type.getName() + "Value", type);
            ma.XRETURN(type);
        } else {
            if (type != Object.class)
                ma.CHECKCAST(type);
            ma.ARETURN();
        }
    }

    /** The first local slot after this and the parameters of the method. */
    private static int localSlot(Method m) {
        int s = 1;
        for (Class t : m.getParameterTypes())
            s += AsmType.getSize(t);
        return s;
    }

    /** The modifiers of the method of the base class with the signature of m (abstract if none). */
    private static int findMethod(Class base, Method m) {
        try {
            return base.getMethod(m.getName(), m.getParameterTypes()).getModifiers();
        } catch (NoSuchMethodException e) {
            return Modifier.ABSTRACT;
        }
    }

    private static Class[] addRemoteException(Class[] exceptions) {
        for (Class e : exceptions) {
            if (e.isAssignableFrom(RemoteException.class))
                return exceptions;
        }
        return Utils.addToList(exceptions, RemoteException.class);
    }

    /** Defines one class from its bytes, for reading a generated interface by reflection. */
    private static final class DefiningLoader extends ClassLoader {
        DefiningLoader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] code) {
            return defineClass(name, code, 0, code.length);
        }
    }
}
