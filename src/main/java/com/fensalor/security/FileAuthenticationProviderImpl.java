/*
 * Password authentication backed by the master security controller's user records. init must run
 * first, because it stores the controller that findUser needs.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthenticationProvider;
import com.fensalor.security.realm.InitialException;

/**
 *
 * 使用文件提供认证。
 *
 */
public class FileAuthenticationProviderImpl implements AuthenticationProvider {
    private SecurityControllerImpl sc;

    @Override
    public void init(RealmConfig config) throws InitialException {
        // Throws ClassCastException unless the active controller is a SecurityControllerImpl, and
        // findUser then also needs its factory to be a MasterSecurityControllerImpl.
        sc = (SecurityControllerImpl) Security.getSecurityController();
    }

    @Override
    public boolean authenticate(Object user, Object credentials, byte[] session) {
        // The session-aware form always throws. Only the two-argument form is implemented.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object findUser(String user) {
        return ((MasterSecurityControllerImpl)(sc.factory())).findUser(user);
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean authenticate(Object user, Object credentials) {
        // Any other argument types count as a failed login and throw nothing.
        if (!(user instanceof String) || !(credentials instanceof PasswordCredential)) {
            return false;
        }

        User u = (User) findUser((String)user);
        // Fails for an unknown user, and otherwise compares the stored Password with one built
        // from the supplied characters.
        return u != null && u.getPassword().equals(
                new Password(new String(((PasswordCredential)credentials).getPassword())));
    }
}
