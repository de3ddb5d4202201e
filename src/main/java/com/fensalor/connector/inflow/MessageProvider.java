package com.fensalor.connector.inflow;

import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;

/**
 * Delivers the messages of one message listener type of a resource adapter to the
 * message-driven beans activated on it.
 */
public interface MessageProvider {
    ResourceAdapter getResourceAdapter();

    /** The message listener interface the provider delivers to. */
    Class getMessageListenerType();

    /** The activation spec of a bean, filled from its activation config. */
    ActivationSpec createActivationSpec(MessageDrivenBeanModel bmd) throws ResourceException;

    /** Activates the endpoint of a bean; returns the id that deactivates it. */
    int endpointActivation(MessageEndpointFactory factory, MessageDrivenBeanModel bmd)
        throws ResourceException;

    int endpointActivation(MessageEndpointFactory factory, ActivationSpec as)
        throws ResourceException;

    void endpointDeactivation(int activationId);
}
