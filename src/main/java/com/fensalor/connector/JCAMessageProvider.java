/*
 * Builds activation specs for message-driven beans on behalf of one resource adapter. The
 * constructor fixes the adapter, listener type, spec class, adapter-level config properties and
 * the names of required properties. createActivationSpec first checks every required name, then
 * instantiates the spec class, links it to the adapter and applies the properties.
 */
package com.fensalor.connector;

import com.fensalor.connector.inflow.MessageProviderSupport;
import com.fensalor.deploy.runtime.ConfigProperties;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

public class JCAMessageProvider extends MessageProviderSupport {

    private ResourceAdapter resourceAdapter;
    private Class messageListenerType;
    private Class activationSpecClass;
    private ConfigProperties configProperties;
    private String[] requiredProperties;

    JCAMessageProvider(ResourceAdapter resourceAdapter,
                       Class messageListenerType,
                       Class activationSpecClass,
                       ConfigProperties configProperties,
                       String[] requiredProperties) {
        this.resourceAdapter = resourceAdapter;
        this.messageListenerType = messageListenerType;
        this.activationSpecClass = activationSpecClass;
        this.configProperties = configProperties;
        this.requiredProperties = requiredProperties;
    }

    public ResourceAdapter getResourceAdapter() {
        return resourceAdapter;
    }

    public Class getMessageListenerType() {
        return messageListenerType;
    }

    public ActivationSpec createActivationSpec(MessageDrivenBeanModel mbean)
            throws ResourceException {
        ConfigProperties properties = configProperties;
        Map activationProperties = mbean.getActivationConfigProperties();
        // A required name is satisfied if either the bean's activation config or the adapter's
        // config has a value; for example, if destination is missing from both, this throws
        // InvalidPropertyException before any spec is created.
        for (String propName : requiredProperties) {
            if (activationProperties.get(propName) == null &&
                    properties.getProperty(propName) == null) {
                throw new InvalidPropertyException(
                        "Missing required configuration property: " + propName);
            }
        }
        try {
            // Needs a public no-argument constructor on the spec class; a failure here is wrapped
            // below as a ResourceException.
            ActivationSpec spec = (ActivationSpec) activationSpecClass.newInstance();
            spec.setResourceAdapter(resourceAdapter);
            // The spec and the bean's activation map both go to the adapter's config properties,
            // which set the spec's JavaBean properties.
            properties.setJavaBeanProperties(spec, activationProperties);
            return spec;
        } catch (ResourceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
    }
}
