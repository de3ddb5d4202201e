/*
 * Authorization that looks groups up through Security by name. init and destroy hold no state.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;

import java.rmi.RemoteException;
import java.security.acl.Group;

/**
 *
 * 使用文件提供授权。
 *
 */
public class FileAuthorizationProviderImpl
        implements AuthorizationProvider {

    @Override
    public void init(RealmConfig config) throws InitialException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public Group getGroup(String name) {
        try {
            return Security.getGroup(name);
        } catch (RemoteException ex) {
            // A RemoteException is printed and null is returned, so callers must treat null as
            // "group not available".
            ex.printStackTrace();
        }
        return null;
    }
}
