/*
 * Server side of the remote data source: hands out connections from a local DataSource to remote
 * callers, but only after checking the current user against a principal list. Each granted
 * connection is wrapped in an SQLDispatcher, which is returned as the invoker through which the
 * client's proxies call it.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;
import com.fensalor.security.Security;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.SQLException;

import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * DataSource的RMI接口实现类。
 */
public class RemoteDataSourceImpl extends PortableRemoteObject implements RemoteDataSource {
    private DataSource ds;
    /**
     * Entries are either groups, whose membership is looked up by name through Security at check
     * time, or single principals compared with equals.
     */
    private Principal[] acl;

    public RemoteDataSourceImpl(DataSource ds, Principal[] acl) throws RemoteException {
        this.ds = ds;
        this.acl = acl;
    }

    @Override
    public RemoteInvoker getConnection() throws SQLException, RemoteException {
        checkAccess(Security.getCurrentUser());
        return new SQLDispatcher(ds.getConnection());
    }

    /**
     * The first matching entry grants access, and an empty list always denies. Errors while
     * looking up a group are swallowed, so that entry is simply skipped.
     */
    private void checkAccess(Principal user) throws SQLException {
        for (int i = 0; i < acl.length; i++) {
            Principal p = acl[i];
            if (p instanceof Group) {
                try {
                    Group g = Security.getGroup(p.getName());
                    if (g != null && g.isMember(user)) {
                        return;
                    }
                }
                catch (Exception e) {
                }
            }
            else if (p.equals(user)) {
                return;
            }
        }
        throw new SQLException("no permission for user " + user);
    }
}
