package com.fensalor.xml.ws.deploy.runtime;

import com.fensalor.server.Config;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.transaction.Status;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * A stateless bean of an EJB module published as a web service; it tells whether it runs in a
 * container transaction and, through its WebServiceContext, the method of the request it answers.
 */
@Stateless
@WebService(serviceName = "EchoService", targetNamespace = "urn:fensalor:test")
public class EchoBean {

    @Resource
    private WebServiceContext context;

    public String echo(String text) throws Exception {
        return text + " tx=" + (Config.getTransactionManager().getStatus() == Status.STATUS_ACTIVE)
            + " " + context.getMessageContext().get(MessageContext.HTTP_REQUEST_METHOD);
    }
}
