/*
 * Describes one injection point, a field or a set method on a target class, and performs the
 * injection by reflection. An instance is built either from a resolved Field or Method, or from
 * class and member names with type UNKNOWN. An UNKNOWN instance must go through initialize, which
 * loads the class and searches setter then field by name and type; only then can inject run,
 * because targetClass stays null before that. Equality and hashing use the class name, member name
 * and kind, not the resolved members.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 注入信息。
 */
public class InjectionInfo implements Cloneable {
    private Class<?> targetClass;	// 注入宾语类
    private Field field;		// 对应的注入字段
    private Method setter;		// 对应的注入 set 方法
    private String targetClassName;	// 注入宾语类的名称
    private String declaringClassName;	// 注入宾语字段或 set 方法所在的类
    private String targetName;		// 注入宾语名称
    // 当注入宾语的类型不确定时 memberType 为 UNKNOWN
    private int memberType;

    private static final int FIELD      = 0;
    private static final int METHOD     = 1;
    private static final int UNKNOWN    = 2;

    /**
     * 创建指定类(targetClass)的字段(field)或 set 方法(setter)的注入信息。
     * @param field 注入字段，为 null 时表示对 setter 注入。
     * @param setter 注入 set 方法，为 null 时表示对 field 注入。
     */
    public InjectionInfo(Class<?> targetClass, Field field, Method setter) {
	targetClassName = targetClass.getName();
	this.targetClass = targetClass;

	// field wins when both are given; the setter is used only when field is null.
	assert field != null || setter != null;
	if (field != null) {
	    declaringClassName = field.getDeclaringClass().getName();
	    targetName = field.getName();
	    memberType = FIELD;
	    this.field = field;
	} else {
	    assert setter.getName().startsWith("set");
	    declaringClassName = setter.getDeclaringClass().getName();
	    // targetName is the property name, e.g. setDataSource yields
	    // Utils.decapitalize("DataSource").
	    targetName = Utils.decapitalize(setter.getName().substring(3));
	    memberType = METHOD;
	    this.setter = setter;
	}

	setAccessible();
    }

    /**
     * 创建指定类(targetClass)的注入信息，该构造器主要用于缺省注入。
     */
    public InjectionInfo(String targetClassName, String targetName) {
	this.targetClassName = targetClassName;
	this.declaringClassName = null;
	this.targetName = targetName;
	memberType = UNKNOWN;
    }

    /**
     * 初始化注入信息，其中 injectTargetType 是 field 或 setter 方法的参数类型。
     * 该方法主要用于处理 UNKNOWN 类型的注入信息。
     */
    public synchronized void initialize(ClassLoader cl, String injectTargetType)
	throws ClassNotFoundException {

	targetClass = cl.loadClass(targetClassName);

	// For FIELD or METHOD, declaringClassName came from the constructor, so the search is held to
	// that class.
	if (memberType == FIELD) {
	    field = findInjectField(injectTargetType);
	} else if (memberType == METHOD) {
	    setter = findInjectMethod(injectTargetType);
	} else {
	    setter = findInjectMethod(injectTargetType);
	    if (setter == null)
		field = findInjectField(injectTargetType);
	}

	if (setter == null && field == null) {
	    throw new IllegalArgumentException("Injection target '" +
		targetName + "' not found " +
		"in injection target class '" + targetClassName + "'");
	}

	setAccessible(); // 前面赋值后需要重新执行
    }

    private void setAccessible() {
	AccessController.doPrivileged(new PrivilegedAction() {
	    public Object run() {
		if (field != null)
		    field.setAccessible(true);

		if (setter != null)
		    setter.setAccessible(true);

		return null;
	    }
	});
    }

    private Method findInjectMethod(String injectTargetType) {
	String setName = "set" + Utils.capitalize(targetName);
	Class cl = targetClass;

	while (cl != null) {
	    // Classes below the declaring class are passed over; once that class is checked, the break
	    // stops the walk even if nothing matched.
	    if (declaringClassName == null || declaringClassName.equals(cl.getName())) {
		for (Method md : cl.getDeclaredMethods()) {
		    if (!md.getName().equals(setName))
			continue;

		    Class[] paramClasses = md.getParameterTypes();
		    if (paramClasses.length != 1)
			continue;

		    // A match needs exactly one parameter whose type name, or the name of
		    // Utils.getWrapperClass for it, equals injectTargetType; the first such declared
		    // method wins, whatever its access.
		    if (paramClasses[0].getName().equals(injectTargetType) ||
			Utils.getWrapperClass(paramClasses[0]).getName().equals(injectTargetType))
			return md;
		}

		// 指定了注入方法的声明类并不支持继承
		if (declaringClassName != null)
		    break;
	    }

	    cl = cl.getSuperclass();
	}

	return null;
    }

    private Field findInjectField(String injectTargetType) {
	Class cl = targetClass;

	while (cl != null) {
	    if (declaringClassName == null || declaringClassName.equals(cl.getName())) {
		try {
		    // A missing field, or one of another type, falls through; with no declaring class the
		    // search then moves to the superclass, where a same-named field may still match.
		    Field fd = cl.getDeclaredField(targetName);

		    Class typeClass = fd.getType();
		    if (typeClass.getName().equals(injectTargetType) ||
			Utils.getWrapperClass(typeClass).getName().equals(injectTargetType))
			return fd;
		} catch (NoSuchFieldException e) {
		}

		// 指定了注入字段的声明类并不支持继承
		if (declaringClassName != null)
		    break;
	    }

	    cl = cl.getSuperclass();
	}

	return null;
    }

    public Class<?> getTargetClass() {
	return targetClass;
    }

    public Field getField() {
	return field;
    }

    public Method getSetter() {
	return setter;
    }

    /**
     * 对注入宾语被注入 obj
     */
    public void inject(Object obj, NamedObject namedObject, Object componentId) throws Exception {
	// A non-null object of another class is skipped silently; a null obj passes this check, which
	// reflection accepts only for static members.
	if (obj != null && !targetClass.isInstance(obj))
	    return;

	Object injectObj = namedObject.getInjectedObject(componentId);
	if (injectObj == null) {
	    // 对注入的环境资源，注入对象可以为 null
	    if (namedObject instanceof EnvEntry)
		return;

	    throw new RuntimeException(
		"Unresolved external reference: " + namedObject.getName());
	}

	if (field != null) {
	    field.set(obj, injectObj);
	} else if (setter != null) {
	    try {
		setter.invoke(obj, injectObj);
	    } catch (InvocationTargetException e) {
		// The setter's own exception is rethrown unwrapped; a throwable that is neither Exception
		// nor Error leaves the wrapper to be thrown.
		Throwable t = e.getTargetException();
		if (t instanceof Exception) {
		    throw (Exception)t;
		} else if (t instanceof Error) {
		    throw (Error)t;
		} else {
		    throw e;
		}
	    }
	}
    }

    @Override
    public boolean equals(Object obj) {
	if (obj instanceof InjectionInfo) {
	    InjectionInfo ij = (InjectionInfo)obj;
	    return targetClassName.equals(ij.targetClassName) &&
		   targetName.equals(ij.targetName) &&
		   memberType == ij.memberType;
	}

	return false;
    }

    @Override
    public int hashCode() {
	// Uses only the two names, which equal objects always share, so it agrees with equals.
	return targetClassName.hashCode() ^ targetName.hashCode();
    }

    @Override
    public Object clone() {
	try {
	    // The class is Cloneable, so this catch can't be reached; the copy is shallow and shares
	    // the Field and Method.
	    return super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }
}
