/*
 * Keeps a component's naming environment (env entries, EJB refs, resource refs, resource env refs,
 * message destination refs and service refs) keyed by name, and applies deployment configuration
 * to it. Declared objects live in entries. Configuration read for a name that is not yet declared
 * is parked in entries2 until addNamedObject brings in that name. initBind binds each object that
 * has a value under java:comp/env and records the bound names so that removeBind can unbind them.
 * It also indexes bound resource refs by JNDI name for getResourceRef. injectResources then pushes
 * the values into a target object.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class EnvContext {
	private Map<String,NamedObject> entries = Utils.newMap(); //主表
	/**
	 * Holds placeholders that readConfig creates for names not yet in entries; addNamedObject
	 * moves their settings onto the real object when that name is declared.
	 */
	private Map<String,NamedObject> entries2 = Utils.newMap(); //备用表
	/**
	 * Filled by initBind with every name it binds, so removeBind unbinds exactly those names.
	 */
	private Set<String> addedJndiNames = Utils.newSet(); 
	private Map<String,ResourceRef> resourceRefs = Utils.newMap(); //按resourceJndiName索引
	/**
	 * Stays null when the no-arg constructor is used; getContextProvider then creates a
	 * LocalContextProvider on first use.
	 */
	private ContextProvider prov = null;
	private static Logger log = Logger.getLogger("fensalor.deploy.env");
	static StringManager sm = StringManager.getManager();

	public EnvContext() {
	}

	public EnvContext(ContextProvider prov) {
		this.prov = prov;
	}

	/**
	 * Adding a name that already exists either merges or fails. With the same type string, the
	 * existing object keeps its place and takes overrides from the new one; with a different type,
	 * an IllegalArgumentException is thrown. For a new name, pending configuration in entries2 is
	 * applied and removed when it has the same class. A ResourceEnvRef placeholder only passes its
	 * jndi-name to a MessageDestinationRef. A placeholder of any other class stays in entries2.
	 */
	public void addNamedObject(NamedObject no) {
		NamedObject no2 = entries.get(no.getName());
		if (no2 != null) {
			if (!no2.getType().equals(no.getType()))
				throw new IllegalArgumentException("The external resource " + no.getName()
						+ " declared multiple times with different types: " + no2.getType() + " and " + no.getType());
			no2.override(no);
		} else {
			entries.put(no.getName(), no);
			no2 = entries2.get(no.getName());
			if (no2 != null) {
				if (no.getClass() == no2.getClass()) {
					no.override(no2);
					entries2.remove(no.getName());
				} else if (no2 instanceof ResourceEnvRef && no instanceof MessageDestinationRef) {
					no.setJndiName(no2.getJndiName()); //ResourceEnvRef-->MessageDestinationRef改jndi-name
					entries2.remove(no.getName());
				}
			}
		}
	}

	public NamedObject getNamedObject(String name) {
		return entries.get(name);
	}
	
	/**
	 * Returns null both when the name is absent and when the object is of another class, because
	 * isInstance is false for null.
	 */
	public <T extends NamedObject> T getNamedObject(String name, Class<T> cls) {
		Object no = entries.get(name);
		if (cls.isInstance(no))
			return (T) no;
		return null;
	}

	/**
	 * Returns the map's values view, not a copy, so only declared objects are included and
	 * entries2 placeholders are not.
	 */
	public Collection<NamedObject> getNamedObjects() {
		return entries.values();
	}

	public <T extends NamedObject> Collection<T> getNamedObjects(Class<T> cls) {
		List<T> result = Utils.newList();
		for (NamedObject no : entries.values()) {
			if (cls.isInstance(no))
				result.add((T) no);
		}
		return result;
	}
	
	/**
	 * Consumes sibling elements until it reaches a start tag it does not recognise, or no start
	 * tag, and leaves that element for the caller. Within each element the child tags are taken in
	 * fixed order, for example name before jndi-name.
	 */
	public void readConfig(XmlReader reader) throws IOException, ScanException {
		while (reader.atStart()) {
			if (reader.atStart("env-entry")) {
				reader.takeStart();
				String name = reader.takeLeaf("env-entry-name");
				String value = reader.takeLeaf("env-entry-value");
				reader.takeEnd();
				EnvEntry ee = getNamedObject(name, EnvEntry.class);
				if (ee != null)
					ee.setValue(value);
				else {
					// The empty type string marks a placeholder; addNamedObject later copies this
					// value onto the declared EnvEntry of the same class.
					ee = new EnvEntry(name, "", value);
					entries2.put(name, ee);
				}
			} else if (reader.atStart("ejb-ref")) {
				reader.takeStart();
				String name = reader.takeLeaf("ejb-ref-name");
				String jndiName = reader.takeLeaf("jndi-name");
				reader.takeEnd();
				EjbRef er = getNamedObject(name, EjbRef.class);
				if (er == null) {
					er = new EjbRef(name, Object.class, null);
					entries2.put(name, er);
				}
				er.setJndiName(jndiName);
			} else if (reader.atStart("ejb-local-ref")) {
				reader.takeStart();
				String name = reader.takeLeaf("ejb-ref-name");
				String jndiName = reader.takeLeaf("jndi-name");
				reader.takeEnd();
				EjbRef er = getNamedObject(name, EjbRef.class);
				if (er == null) {
					er = new EjbRef(name, Object.class, null);
					entries2.put(name, er);
				}
				er.setJndiName(jndiName);
			} else if (reader.atStart("resource-ref")) {
				reader.takeStart();
				String name = reader.takeLeaf("res-ref-name");
				String jndiName = reader.takeLeaf("jndi-name");
				ResourcePrincipal rp = null;
				// resource-principal is optional; when it is absent, any principal already on the
				// ResourceRef is left unchanged.
				if (reader.atStart("resource-principal")) {
					reader.takeStart();
					String username = reader.takeAttribute("username");
					String password = reader.takeAttribute("password");
					rp = new ResourcePrincipal(username, password);
					reader.takeEnd();
				}
				reader.takeEnd();
				ResourceRef rr = getNamedObject(name, ResourceRef.class);
				if (rr == null) {
					rr = new ResourceRef(name, "", null, true);
					entries2.put(name, rr);
				}
				rr.setJndiName(jndiName);
				if (rp != null)
					rr.setResourcePrincipal(rp);
			} else if (reader.atStart("resource-env-ref")) {
				reader.takeStart();
				String name = reader.takeLeaf("resource-env-ref-name");
				String jndiName = reader.takeLeaf("jndi-name");
				reader.takeEnd();
				// A declared object of any other type ignores this jndi-name. A placeholder is
				// always a ResourceEnvRef, so a later MessageDestinationRef of the same name can
				// still pick up the jndi-name in addNamedObject.
				NamedObject no = getNamedObject(name);
				if (no == null) {
					no = new ResourceEnvRef(name, "");
					no.setJndiName(jndiName);
					entries2.put(name, no);
				} else if (no instanceof ResourceEnvRef || no instanceof MessageDestinationRef)
					no.setJndiName(jndiName);
			} else if (reader.atStart("service-ref")) {
				reader.takeStart("service-ref");
				String name = reader.takeLeaf("service-ref-name");
				// Unlike the other elements, a service-ref for an undeclared name is skipped
				// entirely and creates no placeholder.
				ServiceRef sr = getNamedObject(name, ServiceRef.class);
				if (sr != null)
					sr.readConfig(reader);
				else
					reader.skipBranch();
				reader.takeEnd("service-ref");
			} else
				break;
		}
	}

	/**
	 * Writes groups in a fixed order and only from declared entries, so entries2 placeholders are
	 * never written. Env entries without a value and refs that are not resolved are left out.
	 */
	public void writeConfig(XmlWriter writer) throws IOException {
		for (EnvEntry ee : getNamedObjects(EnvEntry.class)) {
			if (ee.getValue() == null)
				continue;
			writer.writeStartTag("env-entry");
			writer.writeTaggedText("env-entry-name", ee.getName());
			writer.writeTaggedText("env-entry-value", ee.getValue());
			writer.writeEndTag("env-entry");
		}
		for (EjbRef er : getNamedObjects(EjbRef.class)) {
			if (!er.isResolved())
				continue;
			writer.writeStartTag("ejb-ref");
			writer.writeTaggedText("ejb-ref-name", er.getName());
			writer.writeTaggedText("jndi-name", er.getJndiName());
			writer.writeEndTag("ejb-ref");
		}
		for (ResourceRef rr : getNamedObjects(ResourceRef.class)) {
			if (!rr.isResolved())
				continue;
			writer.writeStartTag("resource-ref");
			writer.writeTaggedText("res-ref-name", rr.getName());
			writer.writeTaggedText("jndi-name", rr.getJndiName());
			writer.writeEndTag("resource-ref");
		}
		for (ResourceEnvRef rr : getNamedObjects(ResourceEnvRef.class)) {
			if (!rr.isResolved())
				continue;
			writer.writeStartTag("resource-env-ref");
			writer.writeTaggedText("resource-env-ref-name", rr.getName());
			writer.writeTaggedText("jndi-name", rr.getJndiName());
			writer.writeEndTag("resource-env-ref");
		}
		// Message destination refs are written back as resource-env-ref elements, which readConfig
		// reads into a ResourceEnvRef placeholder whose jndi-name addNamedObject moves to the
		// MessageDestinationRef.
		for (MessageDestinationRef rr : getNamedObjects(MessageDestinationRef.class)) {
			if (!rr.isResolved())
				continue;
			writer.writeStartTag("resource-env-ref");
			writer.writeTaggedText("resource-env-ref-name", rr.getName());
			writer.writeTaggedText("jndi-name", rr.getJndiName());
			writer.writeEndTag("resource-env-ref");
		}
		for (ServiceRef sr : getNamedObjects(ServiceRef.class))
			sr.writeConfig(writer);
	}
	
	/**
	 * Unbinds the recorded names but does not clear addedJndiNames.
	 */
	public void removeBind() throws NamingException {
		ContextProvider prov = getContextProvider();
		TransientContext ctx = new TransientContext("java:comp/env", prov, null);
		for (String name : addedJndiNames) {
			ctx.unbind(name);
		}
	}
	
	public void initBind() throws NamingException {
		initBind(null, false);
	}
	
	/**
	 * With a parent, the parent's entries are first merged into this context, then the parent's
	 * names are the ones bound, each with this context's merged object.
	 */
	public void initBind(EnvContext parent, boolean unjarrableResRefs) throws NamingException {
		ContextProvider prov = getContextProvider();
		TransientContext ctx = new TransientContext("java:comp/env", prov, null);
		// Without a parent, every own entry is bound. With a parent, the names iterated come from
		// the parent's map. After the merge, each of those names is present in entries.
		Map<String, NamedObject> nos = entries;
		if (parent != null) { //将父EnvContext的entries加入
			nos = parent.entries;
			for (Map.Entry<String,NamedObject> me : nos.entrySet())
				addNamedObject(me.getValue());
		}
		//绑定EJB引用、ENV参数
		for (String name : nos.keySet()) {
			// The lookup uses this context's map, so a name present here and in the parent
			// resolves to this context's object after it took the parent's overrides.
			NamedObject no = entries.get(name);
			// Objects without a value are not bound. A warning is logged only when nothing will be
			// injected from them either.
			if (no.getObject() == null) {
				if (no.getInjections() == null || no.getInjections().length == 0)
					log.warning(sm.get("UNRESOLVED_EXTERNAL_REFERENCE", no.getType(), no.getName()));
				continue;
			}
			if (unjarrableResRefs)
				ctx.rebind(no.getName(), no.getObject()); //允许覆盖已经存在的引用
			else
				ctx.bind(no.getName(), no.getObject());
			addedJndiNames.add(no.getName());
			//对于resource-ref记录到EnvContext的resourceRefs中
			if (no instanceof ResourceRef) {
				ResourceRef xr = (ResourceRef) no;
				resourceRefs.put(xr.getJndiName(), xr);
			}
		}
	}
	
	public void initializeInjections(J2EEModule owner, ClassLoader loader) throws ClassNotFoundException {
		for (NamedObject no : entries.values()) {
			no.setOwner(owner);
			no.initializeInjections(loader);
		}
	}
	
	/**
	 * Two passes. The first injects only ResourceEnvRefs of type javax.ejb.SessionContext, and the
	 * second injects everything else, so the session context is always set before any other
	 * resource.
	 */
	public void injectResources(Object obj, Object container) throws Exception {
		for (NamedObject no : entries.values()) {
			if (no instanceof ResourceEnvRef && "javax.ejb.SessionContext".equals(no.getType()))
				no.inject(obj, container);
		}
		for (NamedObject no : entries.values()) {
			if (no instanceof ResourceEnvRef && "javax.ejb.SessionContext".equals(no.getType()))
				continue;
			no.inject(obj, container);
		}
	}

	public ResourceRef getResourceRef(String jndiName) {
		return resourceRefs.get(jndiName);
	}
	
	public ContextProvider getContextProvider() {
		if (prov == null)
			prov = new LocalContextProvider();
		return prov;
	}
}
