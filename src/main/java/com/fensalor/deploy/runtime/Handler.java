/*
 * Holds the settings of one handler entry: its name, class, init parameters, and the lists of SOAP
 * header QNames, SOAP roles and port names it applies to.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class Handler {
    private String handlerName;
    private String handlerClass;
    /**
     * Init parameters keyed by name; adding the same name again replaces its value.
     */
    private Map<String, String> initParams = Utils.newMap();

    private List<QName> soapHeaders = Utils.newList();
    private List<String> soapRoles = Utils.newList();
    private List<String> portNames = Utils.newList();

    public String getHandlerName() {
	return handlerName;
    }

    public void setHandlerName(String handlerName) {
	this.handlerName = handlerName;
    }

    public String getHandlerClass() {
	return handlerClass;
    }

    public void setHandlerClass(String handlerClass) {
	this.handlerClass = handlerClass;
    }

    public String getInitParameter(String name) {
	return initParams.get(name);
    }

    public Enumeration getInitParameterNames() {
	return Collections.enumeration(initParams.keySet());
    }

    /**
     * Package-private, so only code in this package can add parameters.
     */
    void addInitParameter(String name, String value) {
	initParams.put(name, value);
    }

    /**
     * The list getters return the fields themselves, so changes a caller makes are seen by this
     * handler.
     */
    public List<QName> getSoapHeaders() {
	return soapHeaders;
    }

    public void addSoapHeader(QName soapHeader) {
	soapHeaders.add(soapHeader);
    }

    public List<String> getSoapRoles() {
	return soapRoles;
    }

    public void addSoapRole(String soapRole) {
	soapRoles.add(soapRole);
    }

    public List<String> getPortNames() {
	return portNames;
    }

    public void addPortName(String portName) {
	portNames.add(portName);
    }
}
