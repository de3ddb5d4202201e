package com.fensalor.jmx;

import java.lang.reflect.Method;

import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;

/**
 * The <strong>com.fensalor.jmx.MBeanAttributeDescriptor</strong> class 
 * contains meta data about an MBean attribute.
 */
public class MBeanAttributeDescriptor {
   private String name;
   private Class type;
   private Method readMethod;
   private Method writeMethod;

   MBeanAttributeDescriptor(String name) {
      this.name = name;
   }

   /**
    * Return the name of this attribute.
    */
   public String getName() {
      return name;
   }

   /**
    * Return the type of this attribute.
    */
   public Class getType() {
      return type;
   }

   /**
    * Return true if the attribute is readable.
    * This determines if the readMethod field is null or not.
    */
   public boolean isReadable() {
      return readMethod != null;
   }

   /**
    * Return true if the attribute is writable.
    * This determines if the writeMethod field is null or not.
    */
   public boolean isWritable() {
      return writeMethod != null;
   }

   /**
    * Return true if the getter of this attribute starts with &quot;is&quot;.
    */
   public boolean isIs() {
      // True only for an "is" getter; a boolean attribute read through "get" reports false.
      return readMethod != null && readMethod.getName().startsWith("is");
   }
   
   /**
    * Return the Method object for the read accessor.
    */
   public Method getReadMethod() {
      return readMethod;
   }

   /**
    * Return the Method object for the write accessor.
    */
   public Method getWriteMethod() {
      return writeMethod;
   }

   /**
    * A second getter for the same name is rejected, e.g. getFoo and isFoo both map to "Foo". The
    * getter's return type must be identical to the setter's parameter type, so boolean against
    * Boolean is a mismatch.
    */
   void setReadMethod(Method method) throws IntrospectionException {
      Class t = method.getReturnType();
      if (readMethod != null) {
         throw new IntrospectionException("Getter " 
               + readMethod.getName() + " cannot co-exist with " 
               + "getter " + method.getName());
      }
      if (writeMethod != null && type != t) {
         throw new IntrospectionException("Type mismatch ("
               + type.getName() + " vs "
               + t.getName() + ") between getter and setter methods " 
               + method.getName());
      }
      this.readMethod = method;
      this.type = t;
   }

   /**
    * Reads parameter 0 only; introspect calls this only for one-parameter methods. A second setter
    * for the name is always rejected, even with the same type, though the message reports a type
    * mismatch.
    */
   void setWriteMethod(Method method) throws IntrospectionException {
      Class t = method.getParameterTypes()[0];
      if (readMethod != null && type != t) {
         throw new IntrospectionException("Type mismatch ("
               + type.getName() + " vs "
               + t.getName() + ") between getter and setter methods " 
               + method.getName());
      }
      if (writeMethod != null) {
         throw new IntrospectionException("Type mismatch (" 
               + type.getName() + " vs "
               + t.getName() + ") between two setter method " 
               + method.getName());
      }
      this.writeMethod = method;
      this.type = t;
   }

   /**
    * Return an MBeanAttributeInfo object for this attribute.
    */
   public MBeanAttributeInfo getMBeanAttributeInfo() {
      // The type is never null here, because a descriptor is always given a getter or setter right
      // after it is created, and a failure there aborts the whole build. The name also serves as
      // the description.
      return new MBeanAttributeInfo(
            name, 
            type.getName(), 
            name, 
            isReadable(), 
            isWritable(), 
            isIs());
   }
}
