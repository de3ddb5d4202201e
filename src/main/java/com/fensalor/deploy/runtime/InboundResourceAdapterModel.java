/*
 * Carries the message listener type, activation spec class and required config property names read
 * from a resource adapter's inbound message listener entry; the setters are package-private, so
 * only this package fills it.
 */
package com.fensalor.deploy.runtime;

public class InboundResourceAdapterModel {
    // inbound-resourceadapter/messageadapter/messagelistener/messagelistener-type
    private String messageListenerType;

    // inbound-resourceadapter/messageadapter/messagelistener/activationspec/activationspec-class
    private String activationSpecClass;

    // inbound-resourceadapter/messageadapter/messagelistener/activationspec/required-config-property/config-property-name
    private String[] requiredConfigProperties;

    public String getMessageListenerType() {
	return messageListenerType;
    }

    void setMessageListenerType(String messageListenerType) {
	this.messageListenerType = messageListenerType;
    }

    public String getActivationSpecClass() {
	return activationSpecClass;
    }

    void setActivationSpecClass(String activationSpecClass) {
	this.activationSpecClass = activationSpecClass;
    }

    public String[] getRequiredConfigProperties() {
	return requiredConfigProperties;
    }

    /**
     * The array is stored as passed and the getter hands back the same array, so edits to it show
     * through; every field stays null until set.
     */
    void setRequiredConfigProperties(String[] requiredConfigProperties) {
	this.requiredConfigProperties = requiredConfigProperties;
    }
}
