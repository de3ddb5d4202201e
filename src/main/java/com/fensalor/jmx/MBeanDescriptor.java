/*
 * Introspects a concrete MBean class once, finding the public interface named after that class or
 * one of its superclasses plus "MBean", and sorts that interface's methods into attributes
 * (get/is/set accessors) and operations. forClass keeps one descriptor per class in a weak-keyed
 * map. DynamicMBeanSupport instances route every DynamicMBean call through their descriptor and
 * pass themselves as the target. Each call maps a name to a cached Method, invokes it
 * reflectively, and maps any failure to the JMX wrapper exceptions. Attribute lookups that miss
 * fall back to the subclass hooks of DynamicMBeanSupport; operation lookups that miss do not.
 */
package com.fensalor.jmx;

import com.fensalor.util.Utils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * The <strong>com.fensalor.jmx.MBeanDescriptor</strong> class implements the
 * operations and attributes on behalf of {@link DynamicMBeanSupport}.
 */
public class MBeanDescriptor {
   /**
    * Shared by all callers, and every access goes through forClass, which locks on this map. Keys
    * are held weakly, so an entry can vanish once its class is otherwise unreachable; the next
    * forClass call then rebuilds it.
    */
   private static Map<Class, MBeanDescriptor> metaDataCache = 
         new WeakHashMap<Class, MBeanDescriptor>();

   /**
    * Both class references are weak, because createReference is called without a flag, so
    * getObject on them returns null once the class has been collected.
    */
   private Reference<Class> mbeanClassRef;         // Actual MBean class to use
   private Reference<Class> mbeanInterfaceRef;     // Interface being used

   /**
    * The last MBeanInfo built by getMBeanInfo, also held weakly. It is reused only for targets
    * that are not DynamicMBeanSupport instances.
    */
   private Reference<MBeanInfo> mbeanInfoRef;

   /**
    * Keyed by the attribute name with its get/is/set prefix removed, so getCount and setCount both
    * land under "Count".
    */
   private Map<String, MBeanAttributeDescriptor> attributes;
   /**
    * Keyed by method name, with each overload kept as its own descriptor in the list.
    */
   private Map<String, List<MBeanOperationDescriptor>> operations;
   /**
    * Total number of descriptors across all operation lists. introspect keeps it in step, and
    * getOperations uses it to size its array.
    */
   private int operationCount;

   /*
    * Initialisation of metadata.
    */
   private MBeanDescriptor(Class mbeanClass, Class mbeanInterface) {
      attributes = Utils.newMap(); 
      operations = Utils.newMap();
      this.mbeanClassRef = createReference(mbeanClass);
      this.mbeanInterfaceRef = createReference(mbeanInterface);
   }

   /**
    * Return the metadata for the specified MBean class.
    * @param mbeanClass the MBean class
    * @return the MBean metadata
    * @exception IntrospectionException the introspection failed
    */
   public static final MBeanDescriptor forClass(Class<?> mbeanClass) 
      throws IntrospectionException {
      // The whole check, build and store runs under the lock, so two threads asking for the same
      // class never build it twice. If building throws, nothing is stored and the next call tries
      // again.
      synchronized(metaDataCache) {
         MBeanDescriptor metaData = metaDataCache.get(mbeanClass);
         if (metaData == null) {
            metaData = buildMetaData(mbeanClass);
            metaDataCache.put(mbeanClass, metaData);
         }
         return metaData;
      }
   }

   private static MBeanDescriptor buildMetaData(Class mbeanClass) 
      throws IntrospectionException {
      Class mbeanIntf = null;
      // An interface passed in fails here. Abstract classes are not rejected by this check.
      if (mbeanClass.isInterface()) {
         throw new IntrospectionException(
            mbeanClass.getName() + " must be a concrete class");
      }

      // For class com.a.Foo the interface must be named exactly com.a.FooMBean, package included,
      // or be named in the same way after one of Foo's superclasses.
      mbeanIntf = getMBeanInterface(mbeanClass);
      if (mbeanIntf == null) {
         throw new IntrospectionException(
            mbeanClass.getName() + " does not implement the " 
            + mbeanClass.getName() +"MBean interface." 
         );
      }

      // The interface must be public, since its methods are the ones later called through
      // reflection.
      if (!Modifier.isPublic(mbeanIntf.getModifiers())) {
         throw new IntrospectionException(mbeanIntf.getName()
            + " implemented by " + mbeanClass.getName() + " must be public.");
      }

      // The descriptor is fully populated before forClass stores it in the cache.
      MBeanDescriptor meta = new MBeanDescriptor(mbeanClass, mbeanIntf);
      meta.introspect();

      return meta;
   }

   // Introspecting mbean metadata
   private void introspect() throws IntrospectionException {
      // getMethods also returns methods the interface inherits from its superinterfaces, so those
      // become attributes and operations too.
      Method[] methods = getMBeanInterface().getMethods();
      for (Method method : methods) {
         String name = method.getName();
         Class[] args = method.getParameterTypes();
         Class returnType = method.getReturnType();
         int paramCount = args.length;
         // A bare "get", or a get with parameters or a void return, is not an accessor and drops
         // through to the operation branch.
         if (name.startsWith("get") && name.length() > 3 &&
               paramCount == 0 && returnType != void.class) {
            String attrName = name.substring(3);
            MBeanAttributeDescriptor ad = attributes.get(attrName);
            if (ad == null) {
               ad = new MBeanAttributeDescriptor(attrName);
               attributes.put(attrName, ad);
            }
            // A second getter for the same name, such as getActive together with isActive, makes
            // setReadMethod throw and fails the whole introspection. A getter whose type differs
            // from an earlier setter fails the same way.
            ad.setReadMethod(method);
         } else if (name.startsWith("is") && name.length() > 2 && 
               paramCount == 0 &&
               (returnType == boolean.class || returnType == Boolean.class)) {
            // Only boolean or Boolean returns qualify here. An isReady returning int fails this
            // branch and the setter branch, so it becomes an operation.
            String attrName = name.substring(2);
            MBeanAttributeDescriptor ad = attributes.get(attrName);
            if (ad == null) {
               ad = new MBeanAttributeDescriptor(attrName);
               attributes.put(attrName, ad);
            }
            ad.setReadMethod(method);
         } else if (name.startsWith("set") && name.length() > 3 &&
               paramCount == 1 && returnType == void.class) {
            String attrName = name.substring(3);
            MBeanAttributeDescriptor ad = attributes.get(attrName);
            if (ad == null) {
               ad = new MBeanAttributeDescriptor(attrName);
               attributes.put(attrName, ad);
            }
            // setWriteMethod rejects a second setter and any type that differs from an existing
            // getter. Overloaded setters such as setSize(int) and setSize(long) therefore fail
            // introspection.
            ad.setWriteMethod(method);
         } else {
            // Anything else is an operation, including accessor-like methods that do not fit the
            // shapes above, such as a setX that returns a value.
            MBeanOperationDescriptor od = new MBeanOperationDescriptor(method);
            List list = operations.get(name);
            if (list == null) {
               list = Utils.newList();
               operations.put(name, list);
            }
            list.add(od);
            operationCount++;
         }
      }
   }

   /**
    * Tries each class from mbeanClass upward, each with its own name. For Bar extends Foo, where
    * only Foo implements FooMBean, the pass for Bar looks for BarMBean across Bar, Foo and Object
    * and finds none; the pass for Foo then finds FooMBean.
    */
   private static Class getMBeanInterface(Class mbeanClass) {
      Class mbeanIntf = null;

      // Look at all the classes in the hierarchy for the mbean currently being 
      // introspected, each with its own name.
		Class clazz = mbeanClass;
		while(clazz != null) {
		   mbeanIntf = findMBeanInterface(clazz, clazz.getName());
		   if(mbeanIntf != null) {
		      break;
		   }
		   clazz = clazz.getSuperclass();
		}

      return mbeanIntf;
   }

   /**
    * Scans the interfaces declared directly on mbeanClass and on each of its superclasses. The
    * match is against the fixed name passed in, not the name of the class being scanned.
    */
   private static Class findMBeanInterface(Class mbeanClass, String mbeanClassName) {
      Class mbeanIntf = null;
      while(mbeanClass != null) {
         // Now lets look at the interfaces and see if they match 
         // the recommended pattern.
         Class[] ints = mbeanClass.getInterfaces();
         for (Class i : ints) {
            if ((mbeanIntf = implementsMBean(i, mbeanClassName)) != null) {
               return mbeanIntf;
            }
         }
         // Lets get on to the top of the hierarchy..
         mbeanClass = mbeanClass.getSuperclass();
      }

      return null;
   }

   // Does one of the interfaces look as expected?
   private static Class implementsMBean(Class inter, String mbeanClassName) {
      // Matches the interface itself or one of its direct superinterfaces only. An XMBean reached
      // through two levels of interface extension is not found.
      if (inter.getName().equals(mbeanClassName + "MBean")) {
         return inter;
      } else {
         Class[] ints = inter.getInterfaces();
         for (int i = 0; i < ints.length; ++i) {
            if (ints[i].getName().equals(mbeanClassName + "MBean")) {
               return ints[i];
            }
         }

         return null;
      }
   }

   /**
    * Return the MBean class.
    * @return the MBean class used for this metadata class
    */
   public Class getMBeanClass() {
      return getObject(mbeanClassRef);
   }

   /**
    * Return the MBean (management) interface.
    * @return the MBean interface used for this metadata class
    */
   public Class getMBeanInterface() {
      return getObject(mbeanInterfaceRef);
   }

   /**
    * Return a list of all attributes. This is not part of
    * {@link DynamicMBean} but useful anyway.
    * @return a list of all attributes of the MBean
    */
   public MBeanAttributeDescriptor[] getAttributes() {
      // Order is whatever order the attributes map iterates in.
      return attributes.values().toArray(new MBeanAttributeDescriptor[attributes.size()]);
   }

   /**
    * Return a list of all operations. This is not part of
    * {@link DynamicMBean} but useful anyway.
    * @return a list of all operations of the MBean
    */
   public MBeanOperationDescriptor[] getOperations() {
      // operationCount equals the total size of all the lists, so the array fills exactly with no
      // null slots.
      MBeanOperationDescriptor[] ops = 
            new MBeanOperationDescriptor[operationCount];
      int idx = 0;
      for (List list : operations.values()) {
         for (int i = 0; i < list.size(); ++i) {
            ops[idx++] = (MBeanOperationDescriptor)list.get(i);
         }
      }
      return ops;
   }

   /**
    * @see DynamicMBean#getMBeanInfo()
    */
   public synchronized MBeanInfo getMBeanInfo(Object mbean) {
      // Perhaps the MBeanInfo was built recently?
      MBeanInfo mbeanInfo = getObject(mbeanInfoRef);
      // Instances of DynamicMBeanSupport always get a fresh build, since their dynamic infos come
      // from the instance on each call. Each such build also replaces the cached info.
      if (mbeanInfo != null && !(mbean instanceof DynamicMBeanSupport)) {
         return mbeanInfo;
      }

      // Not yet? Build up all the info.
      Class mbeanClass = getMBeanClass();

      List attributesList = Utils.newList();
      for (MBeanAttributeDescriptor ad : attributes.values()) {
         attributesList.add(ad.getMBeanAttributeInfo());
      }

      List operationsList = Utils.newList();
      for (List list : operations.values()) {
         for (int i = 0; i < list.size(); ++i) {
            operationsList.add(
                  ((MBeanOperationDescriptor)list.get(i)).getMBeanOperationInfo());
         }
      }
        
      // if the MBean supports any dynamic data then get it 
      if (mbean instanceof DynamicMBeanSupport) {
         DynamicMBeanSupport dmb = (DynamicMBeanSupport)mbean;
         // A null from either hook adds nothing. Non-null entries are appended after the static
         // ones, with no check for names that repeat a static attribute or operation.
         MBeanAttributeInfo[] attrInfo = dmb.getDynamicAttributeInfo();
         MBeanOperationInfo[] opInfo = dmb.getDynamicOperationInfo();
         if (attrInfo != null) {
            for (int i = 0; i < attrInfo.length; ++i)
               attributesList.add(attrInfo[i]);
         }
         if (opInfo != null) {
            for (int i = 0; i < opInfo.length; ++i)
               operationsList.add(opInfo[i]);
         }
      }

      List constructorsList = Utils.newList();
      // getConstructors lists only public constructors, and each one is given the fixed
      // description "constructor".
      Constructor[] ctor = mbeanClass.getConstructors();
      for (Constructor c : ctor) {
         MBeanConstructorInfo cInfo = null;
         try {
            cInfo = new MBeanConstructorInfo("constructor", c);
         } catch(Exception e) {
            // constructors that cannot be described are skipped
         }
         // A constructor whose info cannot be built is left out rather than failing the whole
         // MBeanInfo.
         if (cInfo != null) {
            constructorsList.add(cInfo);
         }
      }

      MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[attributesList.size()];
      attributesList.toArray(attrs);

      MBeanOperationInfo[] opers = new MBeanOperationInfo[operationsList.size()];
      operationsList.toArray(opers);

      MBeanConstructorInfo[] ctors = new MBeanConstructorInfo[constructorsList.size()];
      constructorsList.toArray(ctors);

      // The class name serves as both class name and description, and null is passed for
      // notifications.
      mbeanInfo = new MBeanInfo(
            mbeanClass.getName(), 
            mbeanClass.getName(), 
            attrs, 
            ctors, 
            opers, 
            null);

      // Held weakly, so a later call may find it collected and rebuild it.
      mbeanInfoRef = createReference(mbeanInfo);
      return mbeanInfo;
   }
    
   /**
    * @see DynamicMBean#getAttribute(String)
    */
   public Object getAttribute(Object mbean, String attrName) 
      throws MBeanException, 
             AttributeNotFoundException,
             ReflectionException {
      // A null name is reported as a RuntimeOperationsException wrapping IllegalArgumentException,
      // which is the JMX form for bad caller arguments.
      if (attrName == null) {
         IllegalArgumentException e = new IllegalArgumentException("Attribute name cannot be null");
         throw new RuntimeOperationsException(e, 
               "Exception occured trying to invoke the getter on the MBean");
      }

      // Try to get a cached getter method
      Method getter = findGetter(attrName);
      // findGetter returns null both for unknown names and for write-only attributes, so a
      // write-only attribute also falls through to getDynamicAttribute, whose default throws
      // AttributeNotFoundException.
      if (getter == null) {
         // Not a statically known attribute; fall back to the dynamic support.
         if (mbean instanceof DynamicMBeanSupport) {
            return ((DynamicMBeanSupport)mbean).getDynamicAttribute(attrName);
         }
         else {
            throw new AttributeNotFoundException(attrName + " not found");
         }
      }

      try {
         // Names are case-sensitive and exclude the prefix: reading "Count" calls getCount, while
         // "count" or "getCount" is not found.
         return getter.invoke(mbean);
      } catch(InvocationTargetException ex) {
         // A failure inside the getter itself is mapped by kind: RuntimeException to
         // RuntimeMBeanException, Error to RuntimeErrorException, and any checked exception to
         // MBeanException.
         Throwable targetEx = ex.getTargetException();
         if (targetEx instanceof RuntimeException) {
            throw new RuntimeMBeanException((RuntimeException)targetEx, "RuntimeException thrown in the getter for the attribute " + attrName);
         } else if (targetEx instanceof Error) {
            throw new RuntimeErrorException((Error)targetEx, "Error thrown in the getter for the attribute " + attrName);
         } else {
            throw new MBeanException((Exception)targetEx, "Exception thrown in the getter for the attribute " + attrName);
         }
      } catch(RuntimeException ex) {
         // RuntimeExceptions raised by reflection itself end up here rather than in the branch
         // above. One example is an mbean that is not an instance of the interface.
         throw new RuntimeOperationsException(ex, "RuntimeException thrown trying to invoke the getter for the attribute " + attrName);
      } catch(IllegalAccessException ex) {
         throw new ReflectionException(ex, "Exception thrown trying to invoke the getter for the attribute " + attrName);
      } catch(Error err) {
         throw new RuntimeErrorException(err, "Error thrown trying to invoke the getter for the attribute " + attrName);
      }
      
   }

   /**
    * @see DynamicMBean#getAttributes(String[])
    */
   public AttributeList getAttributes(Object mbean, String[] attributes) {
      if (attributes == null) {
         throw new RuntimeOperationsException(new IllegalArgumentException("Attributes cannot be null"),
                                              "Exception occurred trying to invoke the getter on the MBean");
      }
        
      AttributeList al = new AttributeList(attributes.length);
      // A name that fails for any reason is skipped without trace, so the result can be shorter
      // than the request. Asking for {"A","Missing","B"} returns only A and B, in that order.
      for (String attribute : attributes) {
         try {
            Object value = getAttribute(mbean, attribute);
            al.add(new Attribute(attribute, value));
         } catch(Exception ignore) {
         }
      }
      return al;
   }

   /**
    * @see DynamicMBean#setAttribute(Attribute)
    */
   public Object setAttribute(Object mbean, Attribute dsa) 
      throws AttributeNotFoundException,
             InvalidAttributeValueException,
             MBeanException, 
             ReflectionException { 
      if (dsa == null) {
         IllegalArgumentException e = new IllegalArgumentException("Attribute name cannot be null");
         throw new RuntimeOperationsException(e, 
               "Exception occured trying to invoke the setter on the MBean");
      }
        
      String name = dsa.getName();
      Object value = dsa.getValue();
        
      Method setter = findSetter(name);
      // As with reads, a read-only or unknown attribute goes to setDynamicAttribute. The value
      // passed in is returned once that hook returns normally.
      if (setter == null) {
         if (mbean instanceof DynamicMBeanSupport) {
            ((DynamicMBeanSupport)mbean).setDynamicAttribute(dsa);
            return value;
         } else {
            throw new AttributeNotFoundException(name + " not found");
          }
      }

      try {
         // Method.invoke unboxes the value for a primitive setter. A null or wrongly typed value
         // makes it throw IllegalArgumentException, which this try does not catch, so the
         // exception reaches the caller unwrapped.
         setter.invoke(mbean, value);
         return value;
      } catch(IllegalAccessException ex) {
         throw new ReflectionException(ex, "IllegalAccessException occured trying to invoke the setter on the MBean");
      } catch(InvocationTargetException ex) {
         Throwable targetEx = ex.getTargetException();
         if (targetEx instanceof RuntimeException) {
            throw new RuntimeMBeanException((RuntimeException)targetEx, "RuntimeException thrown in the MBean's setter");
         } else if (targetEx instanceof Error) {
            throw new RuntimeErrorException((Error)targetEx, "Error thrown in the MBean's setter");
         } else {
            throw new MBeanException((Exception)targetEx, "Exception thrown in the MBean's setter");
         }
      }
   }

   /**
    * @see DynamicMBean#setAttributes(AttributeList)
    */
   public AttributeList setAttributes(Object mbean, AttributeList al) {
      if (al == null) {
         return new AttributeList();
      } else {
         AttributeList setlist = new AttributeList(al.size());
         for (Iterator it = al.iterator(); it.hasNext(); ) {
            Attribute attr = (Attribute)it.next();
            try {
               // The returned list holds one entry, with its value as set, for each attribute that
               // succeeded. Failures, including those thrown by the setter, are dropped silently.
               Object set = setAttribute(mbean, attr);
               setlist.add(new Attribute(attr.getName(), set));
            } catch(Exception ignore) {
            }
         }
         return setlist;
      }
   }

   /**
    * @see DynamicMBean#invoke(String, Object[], String[])
    */
   public Object invoke(Object mbean, String opName, Object[] data, String[] types) 
      throws MBeanException, ReflectionException {
      if (opName == null) {
         throw new RuntimeOperationsException(
            new IllegalArgumentException("Operation name cannot be null"),
            "Exception occurred trying to invoke the operation on the MBean");
      }

      // Only methods classified as operations can be found, so getters and setters cannot be
      // called through invoke. The types array must equal the operation's signature element by
      // element, in Class.getName form such as "int" or "java.lang.String". A no-argument
      // operation needs an empty array, because a null types array never equals a descriptor's
      // signature.
      Method op = findOperation(opName, types);
      if (op == null) {
         throw new ReflectionException(new NoSuchMethodException(opName),
            "The operation with name " + opName + " could not be found");
      }

      try {
         // data goes straight to Method.invoke, which checks its count and types against the
         // method's parameters.
         return op.invoke(mbean, data);
      } catch(IllegalAccessException ex) {
         throw new ReflectionException(ex, "IllegalAccessExcetpion occured trying to invoke operation " + opName);
      } catch(RuntimeException ex) {
         // Reached when reflection rejects the call itself, for example a data array of the wrong
         // length or types.
         throw new RuntimeOperationsException(ex, "RuntimeException occured trying to invoke operation " + opName);
      } catch(InvocationTargetException ex) {
         Throwable targetEx = ex.getTargetException();
         if (targetEx instanceof RuntimeException) {
            throw new RuntimeMBeanException((RuntimeException)targetEx,
               "RuntimeException thrown in operation "+ opName);
         } else if (targetEx instanceof Error) {
            throw new RuntimeErrorException((Error)targetEx, "Error thrown in operatin " + opName);
         } else {
            throw new MBeanException((Exception)targetEx, "Exception thrown in operation " + opName);
         }
      }
   }
    
   /*
    * Attribute and operation lookups.
    */

   private Method findGetter(String attrName) {
      MBeanAttributeDescriptor ad = attributes.get(attrName);
      return ad != null ? ad.getReadMethod() : null;
   }

   private Method findSetter(String attrName) {
      MBeanAttributeDescriptor ad = attributes.get(attrName);
      return ad != null ? ad.getWriteMethod() : null;
   }

   private Method findOperation(String opName, String[] types) {
      List list = operations.get(opName);
      if (list != null) {
         for (int i = 0; i < list.size(); ++i) {
            MBeanOperationDescriptor od = 
                  (MBeanOperationDescriptor)list.get(i);
            // Overloads are told apart only by signature, and the first exact match in list order
            // wins.
            if (Arrays.equals(types, od.getSignature())) {
               return od.getMethod();
            }
         }
      }
      return null;
   }

   /*
    * Support for soft or weak references.
    */

   static <T> Reference<T> createReference(T ref, boolean soft) {
      Reference<T> reference = null;
      // A null target yields a null reference, which getObject reads back as null.
      if (ref != null) {
         if (soft)
            reference = new SoftReference<T>(ref);
         else
            reference = new WeakReference<T>(ref);
      }
      return reference;
   }

   static <T> Reference<T> createReference(T ref) {
      // Every reference this class creates goes through here, so all of them are weak and none are
      // soft.
      return createReference(ref, false);
   }

   static <T> T getObject(Reference<T> ref) {
      return ref == null ? null : ref.get();
   }
}
