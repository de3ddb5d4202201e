package com.fensalor.jmx;

import java.lang.reflect.Method;

import javax.management.MBeanOperationInfo;

/**
 * The <strong>com.fensalor.jmx.MBeanOperationDescriptor</strong> class 
 * contains meta data about an MBean operation.
 */
public class MBeanOperationDescriptor {
   private String name;
   private String[] signature;
   private Method method;

   /**
    * Signature entries use Class.getName forms: "int" for primitives and "[I" for int arrays.
    * findOperation compares callers' type strings with these exactly.
    */
   MBeanOperationDescriptor(Method method) {
      this.name = method.getName();
      this.method = method;
      Class[] params = method.getParameterTypes();
      signature = new String[params.length];
      for (int i = 0; i < params.length; ++i) {
         signature[i] = params[i].getName();
      }
   }

   /**
    * Return the name of this MBean operation.
    */
   public String getName() {
      return name;
   }

   /**
    * Return the signature of this MBean operation.
    */
   public String[] getSignature() {
      // This is the stored array itself; changing an element changes what findOperation matches.
      return signature;
   }

   /**
    * Return the method of this MBean operation.
    */
   public Method getMethod() {
      return method;
   }

   /**
    * Return a {@link MBeanOperationInfo} for this operation.
    */
   public MBeanOperationInfo getMBeanOperationInfo() {
      return new MBeanOperationInfo(name, method);
   }
}
