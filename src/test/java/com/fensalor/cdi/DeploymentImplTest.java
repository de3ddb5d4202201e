package com.fensalor.cdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.context.api.helpers.ConcurrentHashMapBeanStore;
import org.jboss.weld.servlet.api.ServletServices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Weld boots on the deployment of a web module whose WEB-INF/beans.xml makes WEB-INF/classes a
 * bean archive, and injects beans of their scopes.
 */
public class DeploymentImplTest
{
    @ApplicationScoped
    public static class Counter
    {
        private int count;

        public int next()
        {
            return ++count;
        }
    }

    public static class Greeter
    {
        @Inject
        Counter counter;

        public String greet()
        {
            return "hello " + counter.next();
        }
    }

    private File root;

    @Before
    public void setUp() throws Exception
    {
        root = File.createTempFile("war", "");
        root.delete();
        File classes = new File(root, "WEB-INF/classes/com/fensalor/cdi");
        classes.mkdirs();
        for (Class<?> c : new Class[] { Counter.class, Greeter.class }) {
            String name = c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class";
            copy(c.getResourceAsStream(name), new File(classes, name));
        }
        OutputStream out = new FileOutputStream(new File(root, "WEB-INF/beans.xml"));
        out.write("<beans/>".getBytes("UTF-8"));
        out.close();
    }

    @After
    public void tearDown()
    {
        delete(root);
    }

    @Test
    public void weldInjectsBeansOfTheWebModule() throws Exception
    {
        final DeploymentImpl deployment = new DeploymentImpl("app");
        deployment.addModule(root, getClass().getClassLoader());
        assertTrue(deployment.hasBeansXml());
        deployment.getServices().add(ServletServices.class, new ServletServices() {
            public BeanDeploymentArchive getBeanDeploymentArchive(ServletContext ctx) {
                return deployment.getBeanDeploymentArchives().get(0);
            }
            public void cleanup() {
            }
        });
        WeldBootstrap bootstrap = new WeldBootstrap();
        bootstrap.startContainer(Environments.SERVLET, deployment, new ConcurrentHashMapBeanStore());
        bootstrap.startInitialization();
        bootstrap.deployBeans();
        bootstrap.validateBeans();
        bootstrap.endInitialization();
        try {
            BeanManager bm = bootstrap.getManager(deployment.getBeanDeploymentArchives().get(0));
            Greeter first = get(bm, Greeter.class);
            Greeter second = get(bm, Greeter.class);
            assertFalse(first == second);
            assertEquals("hello 1", first.greet());
            // one application-scoped Counter behind both
            assertEquals("hello 2", second.greet());
            assertSame(deployment.getBeanDeploymentArchives().get(0),
                deployment.loadBeanDeploymentArchive(Greeter.class));
        }
        finally {
            bootstrap.shutdown();
        }
    }

    @Test
    public void aRootWithoutBeansXmlIsNoBeanArchive() throws Exception
    {
        new File(root, "WEB-INF/beans.xml").delete();
        DeploymentImpl deployment = new DeploymentImpl("app");
        deployment.addModule(root, getClass().getClassLoader());
        assertFalse(deployment.hasBeansXml());
        assertTrue(deployment.getBeanDeploymentArchives().get(0).getBeanClasses().isEmpty());
    }

    private static <T> T get(BeanManager bm, Class<T> type)
    {
        Bean<?> bean = bm.resolve(bm.getBeans(type));
        return type.cast(bm.getReference(bean, type, bm.createCreationalContext(bean)));
    }

    private static void copy(InputStream in, File file) throws Exception
    {
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        out.close();
        in.close();
    }

    private static void delete(File file)
    {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }
}
