package com.fensalor.xml.ws.invocation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.ws.WebServiceContext;

import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.server.Invoker;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WSWebServiceContext;

/**
 * An invoker that calls the object getTarget returns while the given WebServiceContextImpl
 * answers for the request of the calling thread (the runtime's context of the endpoint, which
 * reads the request being processed).
 */
public abstract class ContextInvoker extends Invoker {

    private final WebServiceContextImpl context;
    private WSWebServiceContext wsc;

    protected ContextInvoker(WebServiceContextImpl context) {
        this.context = context;
    }

    public void start(WSWebServiceContext wsc, WSEndpoint endpoint) {
        this.wsc = wsc;
    }

    /**
     * The object the call of this request goes to.
     */
    protected abstract Object getTarget();

    public Object invoke(Packet p, Method m, Object... args)
        throws InvocationTargetException, IllegalAccessException {
        Object target = getTarget();
        WebServiceContext previous = context.enter(wsc);
        try {
            return m.invoke(target, args);
        } finally {
            context.leave(previous);
        }
    }
}
