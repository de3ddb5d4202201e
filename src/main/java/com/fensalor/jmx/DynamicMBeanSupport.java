package com.fensalor.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * The <strong>com.fensalor.jmx.DynamicMBeanSupport</strong> class can be 
 * extended by subclasses of &quot;dynamic MBeans&quot; and provides reflection
 * capabilities backed by cached MBean metadata.
 */
public abstract class DynamicMBeanSupport implements DynamicMBean {
   private MBeanDescriptor meta;

   /**
    * Introspection runs for the concrete subclass, so each subclass (or one of its superclasses)
    * needs a public interface named after it plus "MBean". The checked IntrospectionException is
    * rethrown as an InstantiationError with the cause attached, so construction fails unchecked.
    */
   protected DynamicMBeanSupport() {
      try {
         meta = MBeanDescriptor.forClass(this.getClass());
      } catch(IntrospectionException ex) {
         Error err = new InstantiationError("Failed to introspect MBean class " + this.getClass().getName());
         err.initCause(ex);
         throw err;
      }
   }

   /**
    * @see DynamicMBean#getAttribute(String)
    */
   @Override
   public Object getAttribute(String attrName) 
      throws AttributeNotFoundException,
             MBeanException, 
             ReflectionException {
      return meta.getAttribute(this, attrName);
   }

   /**
    * @see DynamicMBean#setAttribute(Attribute)
    */
   @Override
   public void setAttribute(Attribute attribute) 
      throws AttributeNotFoundException,
             InvalidAttributeValueException,
             MBeanException, 
             ReflectionException {
      meta.setAttribute(this, attribute);
   }

   /**
    * @see DynamicMBean#getAttributes(String[])
    */
   @Override
   public AttributeList getAttributes(String[] attributes) {
      return meta.getAttributes(this, attributes);
   }

   /**
    * @see DynamicMBean#setAttributes(AttributeList)
    */
   @Override
   public AttributeList setAttributes(AttributeList attributes) {
      return meta.setAttributes(this, attributes);
   }

   /**
    * @see DynamicMBean#invoke(String, Object[], String[])
    */
   @Override
   public Object invoke(String name, Object[] params, String[] signature) 
      throws MBeanException, ReflectionException {
      return meta.invoke(this, name, params, signature);
   }

   /**
    * @see DynamicMBean#getMBeanInfo()
    */
   @Override
   public MBeanInfo getMBeanInfo() {
      return meta.getMBeanInfo(this);
   }

   /**
    * Allow subclasses to add attribute infos dynamically.
    */
   protected MBeanAttributeInfo[] getDynamicAttributeInfo() {
      // Null adds nothing. The MBeanInfo is built anew for each call, with this instance's infos.
      return null;
   }

   /**
    * Allow subclasses to add operation infos dynamically.
    */
   protected MBeanOperationInfo[] getDynamicOperationInfo() {
      return null;
   }

   /**
    * Allow subclasses to dynamically get attributes.
    */
   protected Object getDynamicAttribute(String attrName) 
      throws AttributeNotFoundException, 
             MBeanException, 
             ReflectionException {
      // Reached only when no interface getter exists for the name, write-only attributes included.
      throw new AttributeNotFoundException(attrName + " not found");
   }

   /**
    * Allow subclasses to dynamically set attributes.
    */
   protected void setDynamicAttribute(Attribute attribute) 
      throws AttributeNotFoundException,
             InvalidAttributeValueException,
             MBeanException, 
             ReflectionException {
      // Reached only when no interface setter exists for the name; the message uses the
      // Attribute's string form.
      throw new AttributeNotFoundException(attribute + " not found");
   }
}
