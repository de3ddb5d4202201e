package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.RemoveException;

/**
 * Base for local home objects bound to a Container. Removal by primary key is always refused.
 * Serialization writes only the container's name, which on reading is resolved back to that
 * container's local home in the current EJB service.
 */
public abstract class EJBLocalHomeImpl implements EJBLocalHome, Serializable {
        /**
         * Transient because writeReplace stands in for this object. It must be set before
         * getContainer or writeReplace is used, since both depend on it.
         */
        private transient Container container;

        protected EJBLocalHomeImpl() {
        }

        final void setContainer(Container con) {
                this.container = con;
        }

        protected final Container getContainer() {
                assert (container != null);
                return container;
        }

        public void remove(Object pk) throws RemoveException, EJBException {
                throw new RemoveException("Operation not allowed");
        }

        /**
         * Replace EJBLocalHomeImpl with SerialEJBLocalHome.
         */
        protected Object writeReplace() {
                return new SerialEJBLocalHome(container.getName());
        }

        /** The replacement of EJBLocalHomeImpl. */
        private static class SerialEJBLocalHome implements Serializable {
                private String name;

                SerialEJBLocalHome(String name) {
                        this.name = name;
                }

                private Object readResolve() {
                        return EJBService.getInstance().getContainer(name).getEJBLocalHome();
                }
        }
}
