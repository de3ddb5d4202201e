/*
 * Each test starts a server of its own in a fresh temporary domain with no extra properties. It
 * logs in over IIOP as admin, drives the user store through SecurityAdmin, and then checks the
 * result by logging in as the changed user or by looking at the server process. The server is kept
 * in a field so stopServer shuts it down even when a test fails. Every admin session ends with a
 * logout in a finally block, so a failing call does not leave a session open before the next
 * login.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.security.acl.Group;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Users and groups kept by the server (store/users.db, store/groups.db), changed by an
 * administrator over RMI-IIOP through the client's SecurityAdmin; the changes survive a restart.
 */
public class UserAdminTest {
    /**
     * Null until a test starts a server; stopServer then skips the shutdown.
     */
    private ServerProcess server;

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.shutdown();
    }

    /**
     * Logs in as admin/admin first, then fetches the controller for the same URL and casts it to
     * SecurityAdmin; the cast throws ClassCastException if the controller does not implement that
     * interface.
     */
    private SecurityAdmin adminLogin() throws Exception {
        LoginTest.login(server.url(), "admin", "admin");
        return (SecurityAdmin) LoginTest.controller(server.url());
    }

    /**
     * The first group whose name matches exactly decides, by asking it about a new PrincipalImpl
     * of the user. A missing group fails the test; fail() throws, so the final return is never
     * reached.
     */
    private static boolean inGroup(SecurityAdmin sa, String group, String user) throws Exception {
        for (Group g : sa.getGroups()) {
            if (g.getName().equals(group))
                return g.isMember(new PrincipalImpl(user));
        }
        fail("no group " + group);
        return false;
    }

    /**
     * The first session makes carol, the group staff and the membership, changes her password,
     * disables her and tries a duplicate add. After the restart, her disabled flag and her
     * membership must have been read back from the store.
     */
    @Test
    public void changesSurviveARestart() throws Exception {
        server = new ServerProcess(new Properties());
        server.start();
        SecurityAdmin sa = adminLogin();
        try {
            sa.addUser("carol", "carol-pw1");
            sa.addGroup("staff");
            assertTrue(sa.addUserToGroup("carol", "staff"));
            // The old password is passed with the new one; the login as carol with carol-pw2
            // further down shows the change was kept across the restart.
            sa.changePassword("carol", "carol-pw1", "carol-pw2");
            sa.disableUser("carol");
            // A second addUser under an existing name must throw UserAlreadyExistsException, even
            // with another password; returning normally reaches fail().
            try {
                sa.addUser("carol", "other-pw");
                fail("a user was added twice");
            } catch (UserAlreadyExistsException e) {
            }
        } finally {
            ((SecurityController) sa).logout();
        }

        server.shutdown();
        // New ports are chosen while the server is stopped, so the restarted server listens on
        // fresh free ports and url() gives the new Muxer address.
        server.choosePorts();
        server.start();
        sa = adminLogin();
        try {
            assertTrue(sa.isUserDisabled("carol"));
            assertTrue(inGroup(sa, "staff", "carol"));
            // carol is enabled again here, before the login as carol below.
            sa.enableUser("carol");
        } finally {
            ((SecurityController) sa).logout();
        }
        // the changed password is the one that logs in
        LoginTest.login(server.url(), "carol", "carol-pw2");
        SecurityController sc = LoginTest.controller(server.url());
        // The token's principal name shows that this session belongs to carol and not to the admin
        // who logged in earlier.
        assertEquals("carol", ((AccessToken) sc.getAccessToken()).getPrincipalName());
        sc.logout();

        sa = adminLogin();
        try {
            sa.deleteUser("carol");
            // The staff group must still exist after deleteUser, or inGroup would fail; it just no
            // longer lists carol.
            assertFalse(inGroup(sa, "staff", "carol"));
            assertNull(((SecurityController) sa).getUser("carol"));
        } finally {
            ((SecurityController) sa).logout();
        }
    }

    @Test
    public void aFailedLoginKeepsNoOldPassword() throws Exception {
        server = new ServerProcess(new Properties());
        server.start();
        SecurityAdmin sa = adminLogin();
        try {
            sa.addUser("dave", "dave-pw1");
        } finally {
            ((SecurityController) sa).logout();
        }
        assertFalse(logsIn("dave", "wrong"));
        sa = adminLogin();
        try {
            sa.changePassword("dave", "dave-pw1", "dave-pw2");
        } finally {
            ((SecurityController) sa).logout();
        }
        assertFalse(logsIn("dave", "dave-pw1"));
        assertTrue(logsIn("dave", "dave-pw2"));
    }

    /** Users listed after users.db changed on disk are read through one open file, not one more each time. */
    @Test
    public void listingAfterAChangeOnDiskKeepsOneFileOpen() throws Exception {
        server = new ServerProcess(new Properties());
        server.start();
        // The canonical path is used so it can equal the canonical targets of the /proc descriptor
        // links checked below.
        File users = new File(server.domain, "store/users.db").getCanonicalFile();
        // Moving the timestamp back a minute makes users.db look changed on disk; setLastModified
        // returns false if it could not, and the assert then fails.
        assertTrue(users.setLastModified(users.lastModified() - 60000));
        SecurityAdmin sa = adminLogin();
        try {
            // Three listings in a row must each see the two users in the store. Any extra
            // descriptors they open would be counted below.
            for (int i = 0; i < 3; i++)
                assertEquals(2, sa.getUsers().size());
        } finally {
            ((SecurityController) sa).logout();
        }
        // On Linux each entry of /proc/<pid>/fd links to a file the server JVM holds open.
        // listFiles gives null where that directory does not exist, and assumeTrue then skips the
        // test instead of failing it.
        File[] fds = new File("/proc/" + server.process.pid() + "/fd").listFiles();
        assumeTrue(fds != null);
        int open = 0;
        for (File fd : fds) {
            if (fd.getCanonicalFile().equals(users))
                open++;
        }
        // Exactly one descriptor means users.db is held open once, and the three listings added
        // none.
        assertEquals(1, open);
    }

    /**
     * Only javax.naming.AuthenticationException counts as a refused login; any other exception
     * propagates to the test. The controller fetched before the attempt is logged out in finally
     * in both cases.
     */
    private boolean logsIn(String user, String password) throws Exception {
        SecurityController sc = LoginTest.controller(server.url());
        try {
            LoginTest.login(server.url(), user, password);
            return true;
        } catch (javax.naming.AuthenticationException e) {
            return false;
        } finally {
            sc.logout();
        }
    }
}
