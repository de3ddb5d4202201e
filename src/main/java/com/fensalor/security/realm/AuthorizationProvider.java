/*
 * Contract for a pluggable group source, set up from the realm configuration and queried by group
 * name.
 */
package com.fensalor.security.realm;

import com.fensalor.security.config.RealmConfig;

import java.security.acl.Group;

public interface AuthorizationProvider {

    public Group getGroup(String name);
    
    public void init(RealmConfig config) throws InitialException;

    public void destroy();
}
