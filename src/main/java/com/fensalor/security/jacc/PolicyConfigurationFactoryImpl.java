/*
 * Keeps one PolicyConfigurationImpl per context id in a static synchronized map shared by all
 * factory instances. getPolicyConfiguration creates or reopens an entry, inService reports its
 * state, and PolicyConfigurationImpl.delete removes it through removePolicyConfiguration.
 */
package com.fensalor.security.jacc;

import java.security.Permission;
import java.security.SecurityPermission;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

public class PolicyConfigurationFactoryImpl extends PolicyConfigurationFactory {
    private static Map<String,PolicyConfigurationImpl> policyConfigTable;
    private static Permission setPolicyPermission;

    static {
        policyConfigTable = Collections.synchronizedMap(
	    new HashMap<String,PolicyConfigurationImpl>());
    }

    /**
     * Checked only when a SecurityManager is installed; the permission object is created on first
     * use and then reused.
     */
    private static void checkSetPolicyPermission() {
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
	    if (setPolicyPermission == null) {
		setPolicyPermission = new SecurityPermission("setPolicy");
	    }
	    sm.checkPermission(setPolicyPermission);
	}
    }

    public PolicyConfiguration getPolicyConfiguration(String contextId, boolean remove)
	throws PolicyContextException
    {
	checkSetPolicyPermission();

        PolicyConfigurationImpl pc;
	// The lookup and insert share one lock, so two callers with the same new id get the same
	// instance. initialize then reopens it, and with remove set it also clears the entry's
	// statements and links.
	synchronized(policyConfigTable) {
            pc = policyConfigTable.get(contextId);
	    if (pc == null) {
		pc = new PolicyConfigurationImpl(contextId);
		policyConfigTable.put(contextId, pc);
	    }
	}
        pc.initialize(remove);
	return pc;
    }

    public boolean inService(String contextId) throws PolicyContextException {
	checkSetPolicyPermission();
        PolicyConfiguration pc = policyConfigTable.get(contextId);
	// An unknown id counts as not in service.
	return pc != null? pc.inService() : false;
    }

    static PolicyConfigurationImpl getPolicyConfigurationImpl(String contextId) {
        return policyConfigTable.get(contextId);
    }

    static void removePolicyConfiguration(String contextId) {
        policyConfigTable.remove(contextId);
    }

    public static Collection<PolicyConfigurationImpl> getAllPolicyConfiguration() {
	// A live view of the map that reflects later adds and removes; a caller iterating it needs to
	// hold the map's lock while other threads may change it.
	return policyConfigTable.values();
    }
}
