/*
 * Base for named environment entries tied to an owning module. Each entry holds a name, a type, a
 * JNDI name with a lookup-name fallback, and a duplicate-free array of injection targets.
 * Subclasses supply getObject, and getInjectedObject resolves a Reference result by looking up its
 * url address in JNDI. Targets read from XML must be initialized with a class loader and the
 * entry's type before inject walks them, and override merges targets from another entry.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.Reference;

/**
 * 具有名称、类型、JNDI名称和注入列表的对象。
 */
public abstract class NamedObject implements Cloneable {
	/**
	 * Shared zero-length array, so injections is never null before the first add; addInjection
	 * replaces the array rather than changing it.
	 */
	private static InjectionInfo[] EMPTY_INJECTIONS = new InjectionInfo[0];

	/**
	 * 拥有该对象的模块。
	 */
	protected J2EEModule owner;

	/**
	 * 对象名称。
	 */
	protected String name;

	/**
	 * 对象引用的类型。
	 */
	protected String type;

	/**
	 * JNDI名称。
	 */
	protected String jndiName;

	/**
	 * 外部JNDI名称。
	 */
	protected String lookupName;

	/**
	 * 注入应用组件环境变量的属性或方法。
	 */
	protected InjectionInfo[] injections = EMPTY_INJECTIONS;

	protected NamedObject() {
	}

	/**
	 * 该对象的名称和类型。
	 */
	protected NamedObject(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * 返回拥有该对象的模块。
	 */
	public J2EEModule getOwner() {
		return owner;
	}

	/**
	 * 设置拥有该对象的模块。
	 */
	public void setOwner(J2EEModule owner) {
		this.owner = owner;
	}

	/**
	 * 返回类型。
	 */
	public String getType() {
		return type;
	}

	/**
	 * 返回名称。
	 */
	public String getName() {
		return name;
	}

	/**
	 * 返回JNDI名称。
	 */
	public String getJndiName() {
		// jndiName, set directly or from mapped-name, wins over lookupName. isResolved checks only
		// jndiName, so an entry with just a lookup-name returns a name here but is not resolved.
		return jndiName != null ? jndiName : lookupName;
	}

	/**
	 * 设置JNDI名称。
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * 重写指定对象的设置。
	 */
	public void override(NamedObject ref) {
		// override jndi name
		if (ref.jndiName != null)
			this.jndiName = ref.jndiName;

		// override injections
		InjectionInfo[] injections = ref.getInjections();
		// Targets from ref are appended to the existing ones, and addInjection drops duplicates.
		if (injections != null) {
			for (InjectionInfo ii : injections)
				addInjection(ii);
		}
	}

	/**
	 * 如果已经解析到具体的目标对象则返回true否则返回false。
	 */
	public boolean isResolved() {
		return jndiName != null && jndiName.length() > 0;
	}

	/**
	 * 返回该对象的引用。
	 */
	public abstract Object getObject();

	/**
	 * 返回实例的引用。
	 */
	public Object getInjectedObject(Object instance) throws Exception {
		Object object = getObject();
		if (object instanceof Reference) {
			Reference ref = (Reference) object;
			// The Reference's url address content is the JNDI name looked up in a new
			// InitialContext.
			String url = (String) ref.get("url").getContent();
			object = new InitialContext().lookup(url);
		}

		return object;
	}

	/**
	 * 增加一个注入信息。
	 */
	public void addInjection(Class<?> injectionTargetClass,
							 Field injectionTargetField,
							 Method injectionTargetMethod)
	{
		// Nothing is added when both the field and the method are null.
		if (injectionTargetField != null || injectionTargetMethod != null) {
			InjectionInfo ii = new InjectionInfo(injectionTargetClass,
												 injectionTargetField,
												 injectionTargetMethod);
			addInjection(ii);
		}
	}

	/**
	 * 增加一个注入信息。
	 */
	public void addInjection(InjectionInfo ii) {
		// A linear equals scan keeps the array free of duplicates.
		for (InjectionInfo i : injections) {
			if (i.equals(ii)) return;
		}
		injections = Utils.addToList(injections, ii);
	}

	/**
	 * 返回注入信息数组。
	 */
	public InjectionInfo[] getInjections() {
		return injections;
	}

	/**
	 * 初始化注入对象。
	 * @param loader 类装入器。
	 */
	public void initializeInjections(ClassLoader loader) throws ClassNotFoundException {
		// Uses getType(), so a subclass that overrides it decides the type the targets are
		// initialized against.
		for (InjectionInfo ii : injections)
			ii.initialize(loader, getType());
	}

	/**
	 * Inject instance fields and setter methods.
	 */
	public void inject(Object instance, Object scope) throws Exception {
		for (InjectionInfo ii : injections)
			ii.inject(instance, this, scope);
	}

	/**
	 * 读取注入信息。
	 */
	protected void readInjections(XmlReader xr) throws IOException, ScanException {
		// Follows the descriptor order: optional mapped-name, any number of injection-target class
		// and name pairs, then optional lookup-name. An absent lookup-name sets lookupName to
		// null.
		String mappedName = xr.peekLeaf("mapped-name");
		if (mappedName != null)
			setJndiName(mappedName);
		while (xr.atStart("injection-target")) {
			xr.takeStart("injection-target");
			String targetClass = xr.takeLeaf("injection-target-class");
			String targetName = xr.takeLeaf("injection-target-name");
			addInjection(new InjectionInfo(targetClass, targetName));
			xr.takeEnd("injection-target");
		}
		this.lookupName = xr.peekLeaf("lookup-name");
	}

	/**
	 * Clone all fields in this object.
	 */
	public Object clone() {
		try {
			NamedObject res = (NamedObject) super.clone();
			// Copies the array and clones each element, so the clone can change its targets
			// without affecting this object.
			res.injections = new InjectionInfo[injections.length];
			for (int i = 0; i < injections.length; ++i)
				res.injections[i] = (InjectionInfo) injections[i].clone();
			return res;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}
}
