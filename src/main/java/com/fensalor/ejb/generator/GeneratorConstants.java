/*
 * Holds shared reflective handles: Class references for core Java, EJB API, RMI and container
 * types, plus Method and Constructor objects for chosen members of them. All of these are resolved
 * once, when the class is initialized. The static initializer looks up every Method and
 * Constructor field by exact name and parameter types, so each field is set before any other code
 * in the package can read it. If a member cannot be found, initialization stops with a
 * NoSuchMethodError instead of leaving a null field behind. The class declares only static final
 * fields and one static initializer.
 */
package com.fensalor.ejb.generator;

import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.EJBHomeImpl;
import com.fensalor.ejb.container.EJBLocalHomeImpl;
import com.fensalor.ejb.container.EJBLocalObjectImpl;
import com.fensalor.ejb.container.EJBLocalObjectProxy;
import com.fensalor.ejb.container.EJBObjectAdapterImpl;
import com.fensalor.ejb.container.EJBObjectImpl;
import com.fensalor.ejb.container.EJBObjectProxy;
import com.fensalor.ejb.container.EntityContainer;
import com.fensalor.ejb.container.MethodDesc;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.PersistenceManager;
import com.fensalor.ejb.portable.ObjectCollection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Final with package access, so only classes in the generator package can read these handles and
 * none can extend the holder.
 */
final class GeneratorConstants {

    static final Class java_lang_Object           = java.lang.Object.class;
    static final Class java_lang_Class            = java.lang.Class.class;
    static final Class java_lang_String           = java.lang.String.class;
    static final Class java_lang_StringBuffer     = java.lang.StringBuffer.class;
    static final Class java_lang_Throwable        = java.lang.Throwable.class;
    static final Class java_lang_IllegalStateException = java.lang.IllegalStateException.class;

    /**
     * Method.class is needed as a parameter type for the MethodDesc constructor and for the
     * ejbSelect, ejbFind and ejbFindCollection lookups below.
     */
    static final Class java_lang_reflect_Method   = java.lang.reflect.Method.class;

    static final Class java_util_Collection       = java.util.Collection.class;
    static final Class java_util_Iterator         = java.util.Iterator.class;
    static final Class java_util_Enumeration      = java.util.Enumeration.class;
    static final Class java_util_Arrays           = java.util.Arrays.class;

    static final Class java_io_Serializable       = java.io.Serializable.class;

    static final Class javax_ejb_EJBContext       = javax.ejb.EJBContext.class;
    static final Class javax_ejb_EntityContext    = javax.ejb.EntityContext.class;
    static final Class javax_ejb_EntityBean       = javax.ejb.EntityBean.class;
    static final Class javax_ejb_EJBObject        = javax.ejb.EJBObject.class;
    static final Class javax_ejb_EJBLocalObject   = javax.ejb.EJBLocalObject.class;
    static final Class javax_ejb_EJBException     = javax.ejb.EJBException.class;
    static final Class javax_ejb_RemoveException  = javax.ejb.RemoveException.class;

    static final Class java_rmi_RemoteException   = java.rmi.RemoteException.class;

    static final Class javax_ejb_NoSuchObjectLocalException = javax.ejb.NoSuchObjectLocalException.class;
    static final Class java_rmi_NoSuchObjectException       = java.rmi.NoSuchObjectException.class;

    static final Class javax_ejb_FinderException  = javax.ejb.FinderException.class;

    /**
     * Container-side types whose members are looked up below; renaming one of those members or
     * changing its parameter types makes initialization of this class fail.
     */
    static final Class container_Container        = Container.class;
    static final Class container_Component        = Component.class;
    static final Class container_Context          = Context.class;
    static final Class container_EntityContainer  = EntityContainer.class;
    static final Class container_MethodDesc       = MethodDesc.class;

    static final Class container_EJBObjectAdapterImpl = EJBObjectAdapterImpl.class;
    static final Class container_EJBObjectProxy       = EJBObjectProxy.class;
    static final Class container_EJBObjectImpl        = EJBObjectImpl.class;
    static final Class container_EJBLocalObjectProxy  = EJBLocalObjectProxy.class;
    static final Class container_EJBLocalObjectImpl   = EJBLocalObjectImpl.class;
    static final Class container_EJBHomeImpl          = EJBHomeImpl.class;
    static final Class container_EJBLocalHomeImpl     = EJBLocalHomeImpl.class;
    static final Class persistence_CMPState           = CMPState.class;
    static final Class persistence_PersistenceManager = PersistenceManager.class;
    static final Class portable_ObjectCollection      = ObjectCollection.class;

    /**
     * Shared zero-length parameter list for lookups of methods without parameters; having no
     * elements, it cannot be changed, so one instance serves every such lookup.
     */
    static final Class[] NO_ARGS = new Class[0];

    /* method of type tag */
    static final Method _Class__getMethod;
    /**
     * Both are static library methods, so a reflective invoke on them takes a null receiver; they
     * turn a float or double into its raw bit pattern as an int or long.
     */
    static final Method _Float__floatToIntBits;
    static final Method _Double__doubleToLongBits;

    /* method of string buffer */
    static final Method _StringBuffer__toString;

    /* method of enumeration */
    static final Method _Enumeration__hasMoreElements;
    static final Method _Enumeration__nextElement;

    /* method of collection, iterator */
    static final Method _Collection__iterator;
    static final Method _Iterator__hasNext;
    static final Method _Iterator__next;

    static final Method _Container__createComponent;

    /* method of component */
    static final Method _Component__getEJBObject;
    static final Method _Component__getEJBLocalObject;
    static final Method _Component__invokeCreate;
    static final Method _Component__invoke;
    static final Method _Component__preCreate;
    static final Method _Component__postCreate;
    static final Method _Component__preInvoke;
    static final Method _Component__postInvoke;

    /* method of context */
    static final Method _Context__getEJB;

    /* method descriptor */
    static final Constructor _MethodDesc__init;
    static final Method _MethodDesc__getMethod;

    /* method of container */
    static final Method _EntityContainer__preInvoke;
    static final Method _EntityContainer__postInvoke;

    static final Method _EntityContainer__findComponent;
    static final Method _EntityContainer__getComponent;
    static final Method _EntityContainer__getPersistenceManager;

    /* method of persistence manager */
    static final Method _PersistenceManager__getCmpField;
    /**
     * setPrimaryKeyField shares the (CMPState, String) signature of the CMP getter and setter,
     * whereas the relationship accessors take the entity bean itself and, for the setter, the new
     * value as an Object.
     */
    static final Method _PersistenceManager__setPrimaryKeyField;
    static final Method _PersistenceManager__setCmpField;
    static final Method _PersistenceManager__getCmrField;
    static final Method _PersistenceManager__setCmrField;

    /**
     * ejbSelect, ejbFind and ejbFindCollection take a reflected Method plus its argument array,
     * while ejbQuery takes a query string, a flag, parameter types and arguments.
     */
    static final Method _PersistenceManager__ejbSelect;
    static final Method _PersistenceManager__ejbQuery;
    static final Method _PersistenceManager__ejbFind;
    static final Method _PersistenceManager__ejbFindCollection;

    /* method of object collection */
    static final Method _ObjectCollection__addElement;

    static {
        // getMethod matches only public members by exact name and parameter types, and it searches
        // supertypes, so a method inherited by a container class is still found.
        try {
            // Class.getMethod declares its parameter types as varargs, which is a Class[] at run
            // time, so Class[].class is the type that matches it.
            _Class__getMethod  = java_lang_Class.getMethod("getMethod", new Class[] { java_lang_String, Class[].class });
            _Float__floatToIntBits = java.lang.Float.class.getMethod("floatToIntBits", new Class[] { float.class });
            _Double__doubleToLongBits = java.lang.Double.class.getMethod("doubleToLongBits", new Class[] { double.class });
            _StringBuffer__toString = java_lang_StringBuffer.getMethod("toString", NO_ARGS);
            _Enumeration__hasMoreElements = java_util_Enumeration.getMethod("hasMoreElements", NO_ARGS);
            _Enumeration__nextElement = java_util_Enumeration.getMethod("nextElement", NO_ARGS);
            _Collection__iterator = java_util_Collection.getMethod("iterator", NO_ARGS);
            _Iterator__hasNext = java_util_Iterator.getMethod("hasNext", NO_ARGS);
            _Iterator__next = java_util_Iterator.getMethod("next", NO_ARGS);
            _Container__createComponent = container_Container.getMethod("createComponent", NO_ARGS);
            _Component__getEJBObject = container_Component.getMethod("getEJBObject", NO_ARGS);
            _Component__getEJBLocalObject = container_Component.getMethod("getEJBLocalObject", NO_ARGS);
            // invokeCreate and invoke share the (MethodDesc, Object[]) signature; Object[].class
            // matches an array parameter whether it is declared as an array or as varargs.
            _Component__invokeCreate = container_Component.getMethod("invokeCreate", new Class[] { container_MethodDesc, Object[].class });
            _Component__invoke = container_Component.getMethod("invoke", new Class[] { container_MethodDesc, Object[].class });
            _Component__preCreate = container_Component.getMethod("preCreate", new Class[] { container_MethodDesc });
            _Component__postCreate = container_Component.getMethod("postCreate", new Class[] { java_lang_Object });
            _Component__preInvoke = container_Component.getMethod("preInvoke", new Class[] { container_MethodDesc });
            _Component__postInvoke = container_Component.getMethod("postInvoke", new Class[] { java_lang_Throwable });
            _Context__getEJB  = container_Context.getMethod("getEJB", NO_ARGS);
            // int.class is the primitive type, so the MethodDesc constructor must take an int as
            // its third parameter; a constructor declared with Integer would not be found.
            _MethodDesc__init = container_MethodDesc.getConstructor(java_lang_reflect_Method, java_lang_reflect_Method, int.class);
            _MethodDesc__getMethod = container_MethodDesc.getMethod("getMethod", NO_ARGS);
            _EntityContainer__preInvoke = container_EntityContainer.getMethod("preInvoke", new Class[] { container_MethodDesc });
            _EntityContainer__postInvoke = container_EntityContainer.getMethod("postInvoke", new Class[] { java_lang_Throwable });
            _EntityContainer__findComponent = container_EntityContainer.getMethod("findComponent", new Class[] { java_lang_Object });
            _EntityContainer__getComponent = container_EntityContainer.getMethod("getComponent", new Class[] { java_lang_Object });
            _EntityContainer__getPersistenceManager = container_EntityContainer.getMethod("getPersistenceManager", NO_ARGS);
            _PersistenceManager__getCmpField = persistence_PersistenceManager.getMethod("getCmpField", new Class[] { persistence_CMPState, java_lang_String });
            _PersistenceManager__setPrimaryKeyField = persistence_PersistenceManager.getMethod("setPrimaryKeyField", new Class[] { persistence_CMPState, java_lang_String });
            _PersistenceManager__setCmpField = persistence_PersistenceManager.getMethod("setCmpField", new Class[] { persistence_CMPState, java_lang_String });
            _PersistenceManager__getCmrField = persistence_PersistenceManager.getMethod("getCmrField", new Class[] { javax_ejb_EntityBean, java_lang_String });
            _PersistenceManager__setCmrField = persistence_PersistenceManager.getMethod("setCmrField", new Class[] { javax_ejb_EntityBean, java_lang_String, java_lang_Object });
            _PersistenceManager__ejbSelect = persistence_PersistenceManager.getMethod("ejbSelect", new Class[] { java_lang_reflect_Method, Object[].class });
            // boolean.class is used because parameter types must match exactly; Boolean.class
            // would not find a method declared with a primitive flag.
            _PersistenceManager__ejbQuery = persistence_PersistenceManager.getMethod("ejbQuery", new Class[] { java_lang_String, boolean.class, Class[].class, Object[].class });
            _PersistenceManager__ejbFind = persistence_PersistenceManager.getMethod("ejbFind", new Class[] { java_lang_reflect_Method, Object[].class });
            _PersistenceManager__ejbFindCollection = persistence_PersistenceManager.getMethod("ejbFindCollection", new Class[] { java_lang_reflect_Method, Object[].class });
            _ObjectCollection__addElement = portable_ObjectCollection.getMethod("addElement", new Class[] { java_lang_Object });
        } catch (NoSuchMethodException ex) {
            // NoSuchMethodException is checked and cannot escape a static initializer, so it is
            // rethrown as the unchecked NoSuchMethodError with the same message. Being an Error,
            // it propagates unwrapped, and later uses of the class get NoClassDefFoundError.
            throw new NoSuchMethodError(ex.getMessage());
        }
    }
}
