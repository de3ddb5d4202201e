package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.server.Config;

import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.transaction.Status;

/**
 * A stateless bean of an EJB module published as a web service; it tells whether it runs in a
 * container transaction.
 */
@Stateless
@WebService(serviceName = "EchoService", targetNamespace = "urn:fensalor:test")
public class EchoBean {

    public String echo(String text) throws Exception {
        return text + " tx=" + (Config.getTransactionManager().getStatus() == Status.STATUS_ACTIVE);
    }
}
