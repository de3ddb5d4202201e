/*
 * Base for local business object proxies that take their identity from a Component set through
 * setComponent. Equality and hashing are delegated to the component and its key. Serialization
 * replaces the proxy with the container name and key. Reading that back fails on a VM without an
 * EJB service instance, and otherwise returns the component's business local object.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;

import java.io.Serializable;

public abstract class EJBLocalObjectProxy implements Serializable {
        private Component component;
        private static StringManager sm = StringManager.getManager();

        protected EJBLocalObjectProxy() {
        }

        /**
         * Must come before equals, hashCode and writeReplace, which all dereference component.
         */
        final void setComponent(Component comp) {
                this.component = comp;
        }

        public final Component getComponent() {
                assert (component != null);
                return component;
        }

        public boolean equals(Object that) {
                // Anything that is not such a proxy is unequal, and a failure inside isIdentical
                // counts as unequal rather than propagating.
                if (that instanceof EJBLocalObjectProxy == false)
                        return false;
                try {
                        return component.isIdentical(that);
                } catch (Exception e) {
                        return false;
                }
        }

        public int hashCode() {
                Object key = component.getKey();
                // Keyless components all hash to 0, which keeps hashCode defined when no key
                // exists.
                return (key == null) ? 0 : key.hashCode();
        }

        /**
         * Replace EJBLocalObjectProxy with SerialEJBLocalObjectProxy.
         */
        protected Object writeReplace() {
                return new SerialEJBLocalObjectProxy(component);
        }

        /** The replacement of EJBLocalObjectProxy. */
        private static class SerialEJBLocalObjectProxy implements Serializable {
                private String name;
                private Object key;

                SerialEJBLocalObjectProxy(Component comp) {
                        name = comp.getContainer().getName();
                        key = comp.getKey();
                }

                /**
                 * The container is found by name and the component by key, so both must still
                 * exist when the stream is read.
                 */
                private Object readResolve() {
                        EJBService server = EJBService.getInstance();
                        if (server == null) // Caller is not on the local VM.
                                throw new RuntimeException(sm.get("LOCAL_OBJECT_IS_ONLY_FOR_LOCAL_CLIENT"));
                        else {
                                Container container = server.getContainer(name);
                                Component comp = container.getComponent(key);
                                return comp.getBusinessLocalObject();
                        }
                }
        }
}
