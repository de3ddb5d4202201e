package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;

/**
 * Defines a name-value pair set.
 */
public class ConfigProperties {

	private static final int INITIAL_CAPACITY = 5;
	private static final int NUM_FIELDS = 3;
	/**
	 * Entries are stored flat, three slots per property: entry i holds its name, type and value at
	 * data[3i], data[3i+1] and data[3i+2].
	 */
	private String[] data = new String[INITIAL_CAPACITY*NUM_FIELDS];
	private int size;
	private Map<String, String> properties = new HashMap<String, String>();

	private static final int nameIndex(int i) {return i*NUM_FIELDS;}
	private static final int typeIndex(int i) {return i*NUM_FIELDS+1;}
	private static final int valueIndex(int i) {return i*NUM_FIELDS+2;}

	private void ensureCapacity(int minCapacity) {
		int oldCapacity = data.length / NUM_FIELDS;
		if (minCapacity > oldCapacity) {
			String[] oldData = data;
			// Capacity grows by about half, because NUM_FIELDS also serves as the factor 3 here: 5
			// becomes 5*3/2+1 = 8, and 8 becomes 13.
			int newCapacity = (oldCapacity * NUM_FIELDS / 2) + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			data = new String[newCapacity * NUM_FIELDS];
			// Only the slots of the first size entries are copied; the rest of the new array stays
			// null.
			System.arraycopy(oldData, 0, data, 0, size*NUM_FIELDS);
		}
	}

	/**
	 * Constructs an empty ConfigProperties.
	 */
	public ConfigProperties() {
	}

	/**
	 * Constructs a ConfigProperties from the readable and writable
	 * properties of the given bean class.
	 */
	public ConfigProperties(Class beanClass) throws IntrospectionException {
		this();
		BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
		for (PropertyDescriptor p : beanInfo.getPropertyDescriptors()) {
			if (p.getReadMethod() != null && p.getWriteMethod() != null) {
				// Only properties with both a getter and a setter become entries, each with a null
				// value and the property type's class name.
				addConfigProperty(p.getName(), p.getPropertyType().getName(), null);
			}
		}
	}

	/**
	 * Adds a config property to this ConfigProperties.
	 *
	 * @param name      the property name
	 * @param type      the property type
	 * @param value     the property value
	 */
	public void addConfigProperty(String name, String type, String value) {
		ensureCapacity(size + 1);
		int i = size++;
		data[nameIndex(i)] = name;
		data[typeIndex(i)] = type;
		data[valueIndex(i)] = value;
	}

	/**
	 * Sets the value for a property.
	 */
	public void setProperty(String name, String value) {
		// Names not declared through addConfigProperty are dropped silently, so the override map
		// only ever holds declared names.
		if (indexOf(name) == -1) {
			return;
		}
		properties.put(name, value);
	}

	/**
	 * Sets values to corresponding properties.
	 */
	public void setProperties(Map<String, String> properties) {
		for (Map.Entry<String, String> e : properties.entrySet()) {
			setProperty(e.getKey(), e.getValue());
		}
	}

	/**
	 * Gets the value for a property, null if not found.
	 */
	public String getProperty(String name) {
		// A value set through setProperty wins over the declared value; a null override falls back
		// to the declared one.
		String value = properties.get(name);
		if (value == null) {
			int i = indexOf(name);
			if (i != -1) {
				value = getValue(i);
			}
		}
		return value;
	}

	/**
	 * Returns the number of items in the collection.
	 *
	 * @return the number of items in the collection
	 */
	public int size() {
		return size;
	}

	/**
	 * Returns the index of the specified property name in the collection.
	 *
	 * @param name the property name to search for
	 * @return the index of the specified property name in the collection,
	 *         or -1, if the name is not in the collection
	 */
	public int indexOf(String name) {
		for (int i = 0; i < size; i++) {
			if (name.equals(data[nameIndex(i)])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the property name with the specified index.
	 *
	 * @param i the index to select from the collection
	 * @return the property name
	 */
	public String getName(int i) {
		return data[nameIndex(i)];
	}

	/**
	 * Returns the property type with the specified index.
	 *
	 * @param i the index to select from the collection
	 * @return the property type
	 */
	public String getType(int i) {
		return data[typeIndex(i)];
	}

	/**
	 * Returns the property value with the specified index.
	 *
	 * @param i the index to select from the collection
	 * @return the property value
	 */
	public String getValue(int i) {
		return data[valueIndex(i)];
	}

	/**
	 * Set JavaBean properties for given bean, JavaBean properties with
	 * named as the property name(ignore case).
	 */
	public void setJavaBeanProperties(Object o)
		throws IntrospectionException, ResourceException
	{
		setJavaBeanProperties(o, properties);
	}

	/**
	 * Set JavaBean properties for given bean, JavaBean properties with
	 * named as the property name(ignore case). If the property value of
	 * specified name exists in the given map, then use the value in the
	 * specified map, otherwise, use the value in this ConfigProperties
	 * as the property value.
	 */
	public void setJavaBeanProperties(Object o, Map<String, String> properties)
		throws IntrospectionException, ResourceException
	{
		Class clazz = o.getClass();
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		for (int i = 0; i < size; i++) {
			String name = getName(i);
			String type = getType(i);
			// The map lookup uses the exact declared name, while the bean property match below
			// ignores case. Properties with no value in either place are skipped and never passed
			// to a setter.
			String value = properties.get(name);
			if (value == null) {
				value = getValue(i);
			}
			if (value != null) {
				PropertyDescriptor found = null;
				for (PropertyDescriptor desc : descriptors) {
					if (name.equalsIgnoreCase(desc.getName())) {
						found = desc;
						break;
					}
				}
				if (found == null || found.getWriteMethod() == null) {
					throw new InvalidPropertyException("The property '" + name +
						"' not found " + "in class '" + clazz.getName() + "'");
				}
				Class propertyClass = found.getPropertyType();
				// The declared type must equal either the property class name or the name of the
				// class Utils.getWrapperClass returns for it.
				if (!type.equals(propertyClass.getName()) &&
						!type.equals(Utils.getWrapperClass(propertyClass).getName())) {
					throw new InvalidPropertyException("Class '" + type + "' does not match " +
						"the type of property '" + name + "' in class '" + clazz.getName() + "'");
				}
				// A null result means convert could not build a value, which includes an empty
				// string for a char property.
				Object p = convert(propertyClass, value);
				if (p == null) {
					throw new InvalidPropertyException("Unsupported property type '" + type +
						"' of property '" + name + "' in class '" + clazz.getName() + "'");
				}
				try {
					found.getWriteMethod().invoke(o, p);
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof Exception) {
						ResourceException ex = new ResourceException("Cannot set property '" +
							name + "' with value '" + value + "'");
						ex.initCause(t);
						throw ex;
					}
					if (t instanceof Error) {
						throw (Error)t;
					}
				} catch (Exception e) {
					ResourceException ex = new ResourceException("Cannot set property '" +
						name + "' with value '" + value + "'");
					ex.initCause(e);
					throw ex;
				}
			}
		}
	}

	/**
	 * Returns null for a null value or an unsupported type; a malformed number throws
	 * NumberFormatException from the valueOf call.
	 */
	private static Object convert(Class clazz, String value) {
		if (value == null) {
			return null;
		}
		if (clazz == String.class) {
			return value;
		}
		if (clazz == Object.class) {
			return value;
		}
		if (clazz == Boolean.class || clazz == Boolean.TYPE) {
			return Boolean.valueOf(value);
		}
		if (clazz == Byte.class || clazz == Byte.TYPE) {
			return Byte.valueOf(value);
		}
		if (clazz == Character.class || clazz == Character.TYPE) {
			return value.length() > 0? new Character(value.charAt(0)) : null;
		}
		if (clazz == Short.class || clazz == Short.TYPE) {
			return Short.valueOf(value);
		}
		if (clazz == Integer.class || clazz == Integer.TYPE) {
			return Integer.valueOf(value);
		}
		if (clazz == Long.class || clazz == Long.TYPE) {
			return Long.valueOf(value);
		}
		if (clazz == Float.class || clazz == Float.TYPE) {
			return Float.valueOf(value);
		}
		if (clazz == Double.class || clazz == Double.TYPE) {
			return Double.valueOf(value);
		}
		// Any other type falls back to a java.beans PropertyEditor registered for it.
		PropertyEditor pe = PropertyEditorManager.findEditor(clazz);
		if (pe != null) {
			pe.setAsText(value);
			return pe.getValue();
		}
		return null;
	}

	/**
	 * Reads consecutive config-property elements. A missing config-property-value leaves the
	 * entry's value null.
	 */
	void readXml(XmlReader in)
		throws IOException, ScanException
	{
		while (in.atStart("config-property")) {
			in.takeStart();
			Descriptor.skipDescription(in);
			String name = in.takeLeaf("config-property-name");
			String type = in.takeLeaf("config-property-type");
			String value = in.peekLeaf("config-property-value");
			addConfigProperty(name, type, value);
			in.takeEnd();
		}
	}

	/**
	 * Each property element goes through setProperty, so only names already declared, for example
	 * by readXml, take effect.
	 */
	void readConfig(XmlReader in)
		throws IOException, ScanException
	{
		while (in.atStart("property")) {
			in.takeStart();
			String key = in.takeAttribute("name");
			String value = in.takeAttribute("value");
			setProperty(key, value);
			in.takeEnd();
		}
	}

	/**
	 * Writes each property's current value, the set value if any, otherwise the declared one;
	 * entries whose value is null are omitted.
	 */
	void writeConfig(XmlWriter out) throws IOException {
		int cnt = size();
		for (int i = 0; i < cnt; i++) {
			String name = getName(i);
			String value = getProperty(name);
			if (value != null) {
				out.writeStartTag("property");
				out.writeAttribute("name", name);
				out.writeAttribute("value", value);
				out.writeEndTag("property");
			}
		}
	}
}
