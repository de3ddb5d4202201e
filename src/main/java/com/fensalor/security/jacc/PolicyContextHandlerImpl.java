package com.fensalor.security.jacc;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;

import java.lang.reflect.Method;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.PolicyContextHandler;

/**
 * Answers the standard JACC policy context keys from the security
 * context and the invocation of the current thread.
 */
public class PolicyContextHandlerImpl implements PolicyContextHandler {

    private static final String SUBJECT = "javax.security.auth.Subject.container";
    private static final String SOAP_MESSAGE = "javax.xml.soap.SOAPMessage";
    private static final String HTTP_REQUEST = "javax.servlet.http.HttpServletRequest";
    private static final String ENTERPRISE_BEAN = "javax.ejb.EnterpriseBean";
    private static final String EJB_ARGUMENTS = "javax.ejb.arguments";

    private static final String[] KEYS = {
        SUBJECT, SOAP_MESSAGE, HTTP_REQUEST, ENTERPRISE_BEAN, EJB_ARGUMENTS
    };

    private static final PolicyContextHandlerImpl instance = new PolicyContextHandlerImpl();

    private PolicyContextHandlerImpl() {
    }

    public static PolicyContextHandlerImpl getInstance() {
        return instance;
    }

    public boolean supports(String key) throws PolicyContextException {
        for (String k : KEYS) {
            if (k.equals(key))
                return true;
        }
        return false;
    }

    public String[] getKeys() throws PolicyContextException {
        return KEYS.clone();
    }

    public Object getContext(String key, Object data) throws PolicyContextException {
        if (SUBJECT.equals(key))
            return getSubject();
        if (HTTP_REQUEST.equals(key)) {
            // the servlet invocation of the web container (getRequest())
            return invoke(InvocationContext.currentInvocation(), "getRequest");
        }
        if (ENTERPRISE_BEAN.equals(key)) {
            // the EJB context of the EJB invocation holds the bean instance (getEJB())
            Invocation inv = InvocationContext.currentInvocation();
            return inv != null ? invoke(inv.getComponent(), "getEJB") : null;
        }
        // the EJB invocation keeps no arguments, and there is no SOAP message
        return null;
    }

    private static Subject getSubject() {
        Principal user = Security.getCurrentUser();
        if (user == null || Security.ANONYMOUS.equals(user))
            return null;
        Subject subject = new Subject();
        subject.getPrincipals().add(user);
        SecurityController sc = Security.getSecurityController();
        Object credential = sc != null ? sc.getCredential() : null;
        if (credential != null)
            subject.getPrivateCredentials().add(credential);
        return subject;
    }

    /**
     * The containers are reached by name, so this package does not
     * depend on the web and EJB containers at compile time. An object
     * without the method gives null.
     */
    private static Object invoke(Object target, String name) throws PolicyContextException {
        if (target == null)
            return null;
        Method method;
        try {
            method = target.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (Exception e) {
            throw new PolicyContextException(e);
        }
    }
}
