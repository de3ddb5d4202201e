/*
 * Caches bean introspection results per class and hands out properties by name, plus their type
 * and read and write methods. A lookup builds a BeanProperties from Introspector on a cache miss,
 * and BeanProperty then resolves its accessors lazily through getMethod, so reflection works when
 * a class is not public.
 */
package com.fensalor.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BeanUtils
{
  private static final SimpleCache<Class, BeanProperties> cache
    = SimpleCache.make(1000);

  public static final Collection<BeanProperty> getProperties(Class<?> cls)
    throws IntrospectionException
  {
    // The cache is checked and filled without locking, so two callers may each build a
    // BeanProperties for the same class.
    BeanProperties beanProperties = cache.get(cls);
    if (beanProperties == null) {
      beanProperties = new BeanProperties(cls);
      cache.put(cls, beanProperties);
    }
    // The unmodifiable view wraps the live map values.
    return beanProperties.getAll();
  }

  public static final BeanProperty getProperty(Class<?> cls, String property)
    throws IntrospectionException
  {
    BeanProperties beanProperties = cache.get(cls);
    if (beanProperties == null) {
      beanProperties = new BeanProperties(cls);
      cache.put(cls, beanProperties);
    }
    return beanProperties.get(property);
  }

  public static final Method getReadMethod(Class<?> cls, String property)
    throws IntrospectionException
  {
    BeanProperty p = getProperty(cls, property);
    // Yields null both when the property does not exist and when no public accessor can be found.
    return (p != null)? p.getReadMethod(): null;
  }

  public static final Method getWriteMethod(Class<?> cls, String property)
    throws IntrospectionException
  {
    BeanProperty p = getProperty(cls, property);
    return (p != null)? p.getWriteMethod(): null;
  }

  public static final Class<?> getPropertyType(Class<?> cls, String property)
    throws IntrospectionException
  {
    BeanProperty p = getProperty(cls, property);
    return (p != null)? p.getType(): null;
  }

  // Finds a publicly accessible version of the method through the
  // interfaces or superclass when the declaring class is not public.
  private static final Method getMethod(Class cls, Method m) {
    // Public classes return m as is. For other classes, interfaces are searched first, then the
    // superclass, recursing until a declaring class is public; null means no public route was
    // found.
    if (m != null && !Modifier.isPublic(cls.getModifiers())) {
      for (Class iface: cls.getInterfaces()) {
	try {
	  Method t = iface.getMethod(m.getName(), m.getParameterTypes());
	  t = getMethod(t.getDeclaringClass(), t);
	  if (t != null) return t;
	} catch (NoSuchMethodException e) {}
      }
      Class s = cls.getSuperclass();
      if (s != null) {
	try {
	  Method t = s.getMethod(m.getName(), m.getParameterTypes());
	  t = getMethod(t.getDeclaringClass(), t);
	  if (t != null) return t;
	} catch (NoSuchMethodException e) {}
      }
      return null;
    } else {
      return m;
    }
  }

  public static final class BeanProperty {
    private final Class<?> type;
    private final Class<?> owner;
    private final PropertyDescriptor pd;
    /**
     * Caches the resolved read accessor; it stays null until first asked for, and the lookup is
     * repeated while it resolves to null.
     */
    private Method read;
    private Method write;

    BeanProperty(Class<?> owner, PropertyDescriptor pd) {
      this.owner = owner;
      this.pd = pd;
      this.type = pd.getPropertyType();
    }

    public Class<?> getType() {
      return type;
    }

    public String getName() {
      return pd.getName();
    }

    public PropertyDescriptor getDescriptor() {
      return pd;
    }

    /**
     * Does not fill the write cache, so it resolves the write method again each time until
     * getWriteMethod succeeds.
     */
    public boolean isReadOnly() {
      return write == null &&
	     getMethod(owner, pd.getWriteMethod()) == null;
    }

    public Method getWriteMethod() {
      if (write == null)
	write = getMethod(owner, pd.getWriteMethod());
      return write;
    }

    public Method getReadMethod() {
      if (read == null)
	read = getMethod(owner, pd.getReadMethod());
      return read;
    }
  }

  private static final class BeanProperties {
    private final Map<String, BeanProperty> properties;
    private final Class<?> type;

    BeanProperties(Class<?> type) throws IntrospectionException {
      this.type = type;
      this.properties = new HashMap<String, BeanProperty>();
      final BeanInfo bi = Introspector.getBeanInfo(type);
      // Keys each descriptor by property name; a duplicate name would overwrite the earlier entry.
      for (PropertyDescriptor pd: bi.getPropertyDescriptors())
	properties.put(pd.getName(), new BeanProperty(type, pd));
    }

    public Class<?> getType() {
      return type;
    }

    public BeanProperty get(String property) {
      return properties.get(property);
    }

    public Collection<BeanProperty> getAll() {
      return Collections.unmodifiableCollection(properties.values());
    }
  }
}
