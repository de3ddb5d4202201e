package com.fensalor.ejb.container;

import com.fensalor.connector.cxmgr.XAResourceHandle;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * The <code>MessageEndpointFactory</code> implementation.
 */
public class MessageEndpointFactoryImpl implements MessageEndpointFactory
{
    private MessageDrivenContainer container;

    /**
     * Construct the message endpoint factory for inbound message delivery.
     *
     * @param container is an invocation container
     */
    public MessageEndpointFactoryImpl(MessageDrivenContainer container) {
        this.container = container;
    }

    /**
     * Create a new message endpoint local proxy that is used to receive
     * inbound message delivery.
     *
     * @param xar is the XA resource to participate in message delivery
     * @return a new dynamic proxy class implementing both the 
     *         <code>MessageListener</code> and <code>MessageEndpoint</code>
     *         interfaces.
     * @throws UnavailableException if the message endpoint class cannot
     *         be loaded
     */
    public MessageEndpoint createEndpoint(XAResource xar)
    throws UnavailableException {
        try {
            // The MessageEndpoint interface is loaded through the same loader that defines the
            // proxy, so both interfaces resolve in one loader. A missing class surfaces as
            // UnavailableException.
            ClassLoader loader = container.getClassLoader();
            Class epc = loader.loadClass(
                "javax.resource.spi.endpoint.MessageEndpoint");
            Class lnc = container.getMessageListenerType();
            // A null XA resource means there is no resource to register for the delivery.
            XAResourceHandle res = xar == null ? null : new XAResourceHandle(xar);
            // Each endpoint gets its own handler, so delivery state and locking are per endpoint.
            MessageEndpointHandler h = new MessageEndpointHandler(container, res);
            return (MessageEndpoint)Proxy.newProxyInstance(
                loader, new Class[] {epc, lnc}, h);
        } catch (ClassNotFoundException ex) {
            throw new UnavailableException(ex);
        }
    }

    /**
     * Check if the specific message delivery method is transactional or not.
     *
     * @param method is a method on the message listener interface
     * @return true if the method is transactional
     * @throws NoSuchMethodException if the specific method is not found
     */
    public boolean isDeliveryTransacted(Method method)
    throws NoSuchMethodException {
        // Only attributes 3, 4 and 5 count as transacted, so bean-managed value 1 never does.
        // Throws NoSuchMethodException if the bean class lacks the method.
        int attr = container.getMethodDesc(method).getTxAttr();
        return attr == 3 ||
               attr == 4 ||
               attr == 5;
    }

    /**
     * Creating an endpoint with a timeout is not supported.
     */
    public MessageEndpoint createEndpoint(XAResource xar, long timeout)
    throws UnavailableException {
        // Always throws UnsupportedOperationException, never UnavailableException.
        throw new UnsupportedOperationException();
    }
}
