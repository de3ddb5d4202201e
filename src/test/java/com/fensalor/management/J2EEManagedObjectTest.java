/*
 * Registers managed objects and services in a private MBeanServer from
 * MBeanServerFactory.newMBeanServer. Child is a bare J2EEManagedObject built from a type, a name
 * and a parent ObjectName, used to check how names are composed. Probe is a Service whose
 * initService either records that it ran or throws ServiceIgnoredException, so that the tests can
 * see what registration does in each case.
 */
package com.fensalor.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.service.ServiceMBean;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class J2EEManagedObjectTest {
    /**
     * Child implements this interface, whose name follows the standard MBean pattern of class name
     * plus MBean.
     */
    public interface ChildMBean extends J2EEManagedObjectMBean {
    }

    /**
     * Adds nothing to J2EEManagedObject and is constructed only by this test.
     */
    public static class Child extends J2EEManagedObject implements ChildMBean {
        Child(String type, String name, ObjectName parent) {
            super(type, name, parent);
        }
    }

    public interface ProbeMBean extends ServiceMBean {
    }

    /** A service that is not used here, or records that init ran. */
    public static class Probe extends Service implements ProbeMBean {
        /**
         * Set in the constructor; true selects the throwing branch of initService.
         */
        boolean ignored;
        boolean initialized;

        Probe(boolean ignored) {
            super("Probe");
            this.ignored = ignored;
        }

        /**
         * The throw comes before initialized is set, so an ignored probe keeps the flag false.
         */
        protected void initService() throws Exception {
            if (ignored)
                throw new ServiceIgnoredException("not here");
            initialized = true;
        }
    }

    /** A JSR-77 name carries the keys of its parent's name and parentType=parentName. */
    @Test
    public void nameCarriesTheParentKeys() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        // This server name is never registered; only its ObjectName is passed as the parent.
        ObjectName server = new ObjectName("j2ee:j2eeType=J2EEServer,name=s1");
        Child app = new Child("J2EEApplication", "shop", server);
        mbs.registerMBean(app, null);
        // The name contains a colon, which the expected ObjectName holds as a quoted value.
        Child module = new Child("WebModule", "web:1", app.objectName());
        mbs.registerMBean(module, null);

        assertEquals(new ObjectName("j2ee:j2eeType=WebModule,name=\"web:1\",J2EEServer=s1,J2EEApplication=shop"),
                     module.objectName());
        // The application is the only registered MBean of type J2EEApplication, so exactly one
        // name is expected.
        assertEquals(1, module.findNames("j2eeType=J2EEApplication").length);
    }

    /** init runs at registration; a ServiceIgnoredException there aborts the registration. */
    @Test
    public void initRunsAtRegistrationAndAnIgnoredServiceIsNotRegistered() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        Probe used = new Probe(false);
        mbs.registerMBean(used, null);
        assertTrue(used.initialized);
        assertTrue(mbs.isRegistered(Service.createServiceName("Probe")));
        // Unregistering frees the service name for the second Probe, which uses the same name.
        mbs.unregisterMBean(Service.createServiceName("Probe"));

        try {
            mbs.registerMBean(new Probe(true), null);
            fail();
        } catch (MBeanRegistrationException e) {
            assertTrue(e.getCause() instanceof ServiceIgnoredException);
        }
        // The aborted registration must leave no MBean under that name.
        assertFalse(mbs.isRegistered(Service.createServiceName("Probe")));
    }
}
