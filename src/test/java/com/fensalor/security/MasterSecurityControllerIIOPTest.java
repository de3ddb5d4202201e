/*
 * Runs a server ORB and a client ORB inside this JVM, both using the JDK's CORBA implementation,
 * on a temporary server root that has empty store and config directories. The server ORB listens
 * on a free persistent port. MasterSecurityControllerImpl's tie is activated in a child POA with
 * the same policies the security service uses, and its reference is turned into an IOR string. The
 * client ORB turns that string into a narrowed stub, `remote`, which every test calls. `local` is
 * a SecurityControllerImpl attached to the same master; its process security context decides
 * whether remote admin calls are allowed. Teardown clears Security.primary and destroys both ORBs.
 */
package com.fensalor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.server.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The master security controller reached over IIOP from a second ORB, through its checked-in stub
 * and tie, as the security service exports it: values and the store's answers come back, a
 * SecurityAdminException comes back as its own subclass, and a caller that is not an
 * administrator is refused.
 */
public class MasterSecurityControllerIIOPTest {
    private static ORB server, client;
    private static MasterSecurityController remote;
    private static SecurityControllerImpl local;
    private static AccessToken admin;

    @BeforeClass
    public static void export() throws Exception {
        // These must be set before javax.rmi.CORBA.Util or PortableRemoteObject is first used in
        // this JVM, because each picks its delegate class then.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.sun.corba.se.impl.javax.rmi.CORBA.Util");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
            "com.sun.corba.se.impl.javax.rmi.PortableRemoteObject");
        File root = Files.createTempDirectory("fensalor-msc").toFile();
        new File(root, "store").mkdir();
        new File(root, "config").mkdir();
        // The server root points at a fresh temp directory, so the store starts from whatever
        // SecurityService creates in an empty root.
        Config.setServerRoot(root.getPath());

        int port = ServerProcess.freePort();
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        // The persistent port fixes where the server ORB listens, and the same port is passed to
        // MasterSecurityControllerImpl.
        props.put("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
        props.put("com.sun.CORBA.POA.ORBServerId", "10000");
        server = ORB.init(new String[0], props);
        POA rootPOA = (POA) server.resolve_initial_references("RootPOA");
        rootPOA.the_POAManager().activate();
        // the POA of SecurityService.initializeSecurityController
        POA poa = rootPOA.create_POA("SecurityService", null, new org.omg.CORBA.Policy[] {
            rootPOA.create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
            rootPOA.create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
            rootPOA.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN)});
        poa.the_POAManager().activate();
        MasterSecurityControllerImpl msc =
            new MasterSecurityControllerImpl(new SecurityService(), "127.0.0.1", port);
        // Util.getTie returns the tie registered for msc; activating it as the servant and
        // stringifying its reference gives the only handle the client ORB receives.
        String ior = server.object_to_string(
            poa.id_to_reference(poa.activate_object((Servant) Util.getTie(msc))));
        local = new SecurityControllerImpl();
        // postInit attaches local to msc, so local's factory holds the verify key the remote call
        // must return.
        local.postInit(msc);
        // The admin token is created directly on the master and is used only to build the process
        // context in adminErrorsArriveAsTheirOwnClass.
        admin = (AccessToken) msc.createAccessToken("admin", Security.ADMIN, "127.0.0.1");

        Properties cprops = new Properties();
        cprops.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        cprops.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
        client = ORB.init(new String[0], cprops);
        // narrow turns the client ORB's object into an object typed as MasterSecurityController,
        // so calls go out over IIOP.
        remote = (MasterSecurityController) PortableRemoteObject.narrow(
            client.string_to_object(ior), MasterSecurityController.class);
    }

    @AfterClass
    public static void stop() {
        Security.primary = null;
        if (client != null)
            client.destroy();
        if (server != null)
            server.destroy();
    }

    @Test
    public void answersComeBackByValue() throws Exception {
        assertEquals(local.factory().getVerifyKey(), remote.getVerifyKey());
        assertEquals("admin", remote.getUser("admin").getName());
        assertTrue(remote.getGroup("everyone").isMember(new PrincipalImpl("anybody")));
        // The fresh store must hold exactly two users when this runs.
        assertEquals(2, remote.getUsers().size());
    }

    @Test
    public void adminErrorsArriveAsTheirOwnClass() throws Exception {
        // requests run on the server's ORB threads, which take the process context
        local.setProcessSecurityContext(new SecurityContext(admin, null));
        try {
            remote.addUser("henry", new Password("henry-pw"));
            try {
                // A second add of the same name must arrive as UserAlreadyExistsException itself,
                // not as a generic remote or admin error.
                remote.addUser("henry", new Password("other-pw"));
                fail("added twice");
            } catch (UserAlreadyExistsException e) {
            }
            remote.deleteUser("henry");
            try {
                remote.deleteUser("henry");
                fail("deleted twice");
            } catch (UserNotFoundException e) {
            }
        } finally {
            // The context is reset in finally, so onlyAdministratorsChangeTheStore sees no admin
            // caller whichever order the tests run in.
            local.setProcessSecurityContext(null);
        }
    }

    @Test
    public void onlyAdministratorsChangeTheStore() throws Exception {
        // With no process security context set, the server handles the call as an anonymous caller
        // and must throw SecurityException.
        try {
            remote.addGroup("intruders");
            fail("an anonymous caller added a group");
        } catch (SecurityException e) {
        }
    }
}
