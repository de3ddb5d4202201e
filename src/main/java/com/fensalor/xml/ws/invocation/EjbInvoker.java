package com.fensalor.xml.ws.invocation;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.ejb.container.Container;
import com.fensalor.util.StringManager;

/**
 * Carries a web service call into a stateless session bean. The call goes through the bean's
 * web service view (the class the EJB generator makes for beans marked setWebServiceEJB), so
 * the container applies transactions, security and interceptors as for a local call. While the
 * bean runs, the model's WebServiceContextImpl answers for this request.
 */
public class EjbInvoker extends ContextInvoker {

    private static StringManager sm = StringManager.getManager();

    private final EJBModel model;

    public EjbInvoker(EJBModel model, WebServiceContextImpl context) {
        super(context);
        this.model = model;
    }

    protected Object getTarget() {
        Container container = model.getContainer();
        if (container == null)
            throw new IllegalStateException(sm.get("EJB_NOT_STARTED", model.getName()));
        return container.getComponent(null).getWebServiceBeanObject();
    }
}
