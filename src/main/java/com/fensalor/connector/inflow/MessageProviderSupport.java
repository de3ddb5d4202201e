/*
 * Base class for message providers that passes endpoint activation to the resource adapter from
 * getResourceAdapter(), and records each factory and activation-spec pair under an integer id.
 * Callers keep only that id, and deactivation uses it to look the pair up again. Ids come from one
 * static counter, so ids handed out by different subclasses do not collide.
 */
package com.fensalor.connector.inflow;

import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.util.IntHashtable;
import com.fensalor.util.Pair;
import com.fensalor.util.concurrent.atomic.Atomic;
import com.fensalor.util.concurrent.atomic.AtomicInteger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.endpoint.MessageEndpointFactory;

/**
 * Implementation of {@link MessageProvider}, and provides convenience methods.
 * The message provider should extend this class, or be associated with a sub-class of it.
 */
public abstract class MessageProviderSupport implements MessageProvider {
    /**
     * Maps an activation id to its factory and spec; an entry is added only after the adapter has
     * accepted the activation.
     */
    private IntHashtable<Pair<MessageEndpointFactory, ActivationSpec>> activations = IntHashtable.make();
    private static AtomicInteger nextActivationId = Atomic.Integer();

    protected MessageProviderSupport() {
    }

    public int endpointActivation(MessageEndpointFactory factory, MessageDrivenBeanModel bmd)
        throws ResourceException
    {
        // The spec is built by the subclass's createActivationSpec from the bean model before the
        // normal activation path runs.
        return endpointActivation(factory, createActivationSpec(bmd));
    }

    public int endpointActivation(MessageEndpointFactory factory, ActivationSpec as)
        throws ResourceException
    {
        // If the adapter throws, no id is allocated and nothing is recorded.
        getResourceAdapter().endpointActivation(factory, as);
        int id = nextActivationId.incrementAndGet();
        activations.put(id, Pair.make(factory, as));
        return id;
    }

    public void endpointDeactivation(int activationId) {
        // An unknown or already deactivated id returns null and is ignored, so deactivating twice
        // does nothing the second time.
        Pair<MessageEndpointFactory, ActivationSpec> pair = activations.remove(activationId);
        if (pair != null) {
            getResourceAdapter().endpointDeactivation(pair.getFirst(), pair.getSecond());
        }
    }
}
