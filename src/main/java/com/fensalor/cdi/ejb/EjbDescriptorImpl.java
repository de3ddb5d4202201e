/*
 * Presents a deployment EJB model to Weld as an EJB descriptor, reading the model on each query
 * rather than caching. Session-type queries check isSession before casting to SessionBeanModel, so
 * other beans answer false or null instead of failing the cast. getEJBModel hands the wrapped
 * model to the EJB services so they can reach its container.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.RemoveMethod;
import com.fensalor.deploy.runtime.SessionBeanModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jboss.weld.ejb.spi.BusinessInterfaceDescriptor;
import org.jboss.weld.ejb.spi.EjbDescriptor;

public class EjbDescriptorImpl implements EjbDescriptor {
    private EJBModel model;
    
    public EjbDescriptorImpl(EJBModel model) {
        this.model = model;
    }
    
    @Override
    public Class getBeanClass() {
        return model.getEjbClass();
    }

    @Override
    public String getEjbName() {
        return model.getName();
    }

    @Override
    public Collection<BusinessInterfaceDescriptor<?>> getLocalBusinessInterfaces() {
        Class[] intfs = model.getBusinessLocal();
        // A bean with no local business interfaces yields null, not an empty collection.
        if (intfs == null || intfs.length == 0)
            return null;
        List list = new ArrayList();
        for (Class intf : intfs)
            list.add(new BusinessInterfaceDescriptorImpl(intf));
        return list;
    }

    @Override
    public Collection<Method> getRemoveMethods() {
        // Non-session and non-stateful beans return null; only stateful session beans report
        // remove methods.
        if (!model.isSession())
            return null;
        SessionBeanModel ss = (SessionBeanModel) model;
        if (!ss.isStateful())
            return null;
        List list = new ArrayList();
        RemoveMethod[] rms = ss.getRemoveMethods();
        for (RemoveMethod rm : rms) {
            // One declared remove method may match several methods on the bean class, so all
            // matches are appended, with no duplicate filtering.
            list.addAll(Arrays.asList(
                  rm.getBeanMethod().getEjbMethods(model.getEjbClass())));
        }
        return list;
    }

    @Override
    public boolean isMessageDriven() {
        return model.isMessageDriven();
    }

    @Override
    public boolean isSingleton() {
        if (model.isSession())
            return ((SessionBeanModel) model).isSingleton();
        return false;
    }

    @Override
    public boolean isStateful() {
        if (model.isSession())
            return ((SessionBeanModel) model).isStateful();
        return false;
    }

    @Override
    public boolean isStateless() {
        if (model.isSession())
            return ((SessionBeanModel) model).isStateless();
        return false;
    }
    
    public EJBModel getEJBModel() {
        return model;
    }
}
