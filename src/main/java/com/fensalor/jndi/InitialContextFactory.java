package com.fensalor.jndi;

import com.fensalor.naming.jndi.CNContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public class InitialContextFactory extends CNContextFactory {
    /**
     * Returns the initial context. A provider URL starting with
     * "rmi:" is rewritten to "iiop:" before delegating.
     *
     * @exception NamingException           In case of naming exception
     */
    @Override
    public Context getInitialContext(Hashtable environment)
           throws NamingException {
           if (environment != null) {
                String providerUrl = (String) environment.get(Context.PROVIDER_URL);
                if ((providerUrl != null) && providerUrl.startsWith("rmi:")) {
                    environment.put(Context.PROVIDER_URL, "iiop:" + providerUrl.substring(4));
                }
           }
           return super.getInitialContext(environment);
    }
}
