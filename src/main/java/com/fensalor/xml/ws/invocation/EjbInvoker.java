package com.fensalor.xml.ws.invocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.container.Component;
import com.fensalor.ejb.container.Container;
import com.fensalor.util.StringManager;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;

/**
 * Carries a web service call into a stateless session bean. The call goes through the bean's
 * web service view (the class the EJB generator makes for beans marked setWebServiceEJB), so
 * the container applies transactions, security and interceptors as for a local call. While the
 * bean runs, the model's WebServiceContextImpl answers for this request.
 */
public class EjbInvoker extends Invoker {

    private static StringManager sm = StringManager.getManager();

    private final EJBModel model;
    private final WebServiceContextImpl context;
    private WSWebServiceContext wsc;

    public EjbInvoker(EJBModel model, WebServiceContextImpl context) {
        this.model = model;
        this.context = context;
    }

    public void start(WSWebServiceContext wsc, WSEndpoint endpoint) {
        this.wsc = wsc;
    }

    public Object invoke(Packet p, Method m, Object... args)
        throws InvocationTargetException, IllegalAccessException {
        Container container = model.getContainer();
        if (container == null)
            throw new IllegalStateException(sm.get("EJB_NOT_STARTED", model.getName()));
        Component component = container.getComponent(null);
        Object bean = component.getWebServiceBeanObject();
        javax.xml.ws.WebServiceContext previous = context.enter(wsc);
        try {
            return m.invoke(bean, args);
        } finally {
            context.leave(previous);
        }
    }
}
