/*
 * Contract for a pluggable user check: init receives the realm configuration, findUser looks up a
 * user and authenticate checks a credential.
 */
package com.fensalor.security.realm;

import com.fensalor.security.config.RealmConfig;

public interface AuthenticationProvider {

    public Object  findUser(String user);

    public boolean authenticate(Object user,Object credential);

    public boolean authenticate(Object user,Object credential,byte[] salt);
    
    public void    init(RealmConfig config) throws InitialException;
    
    public void    destroy();
}
