package com.fensalor.cdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;

import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.context.api.helpers.ConcurrentHashMapBeanStore;
import org.jboss.weld.servlet.WeldListener;
import org.jboss.weld.servlet.api.ServletServices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Weld boots on the deployment of a web module whose WEB-INF/beans.xml makes WEB-INF/classes a
 * bean archive, and injects an application-scoped and a request-scoped bean that keep their scopes
 * across servlet requests.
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

    @RequestScoped
    public static class Visit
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

        @Inject
        Visit visit;

        public String greet()
        {
            return "hello " + counter.next() + "/" + visit.next();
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
        for (Class<?> c : new Class[] { Counter.class, Visit.class, Greeter.class }) {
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
            // the request scope of a servlet request, as the web container's WeldListener opens it
            WeldListener listener = new WeldListener();
            ServletContext ctx = proxy(ServletContext.class, new HashMap<String, Object>());
            ServletRequestEvent request = new ServletRequestEvent(ctx,
                proxy(HttpServletRequest.class, new HashMap<String, Object>()));
            listener.requestInitialized(request);
            // one application-scoped Counter and one request-scoped Visit behind both
            assertEquals("hello 1/1", first.greet());
            assertEquals("hello 2/2", second.greet());
            listener.requestDestroyed(request);
            request = new ServletRequestEvent(ctx,
                proxy(HttpServletRequest.class, new HashMap<String, Object>()));
            listener.requestInitialized(request);
            assertEquals("hello 3/1", first.greet());
            listener.requestDestroyed(request);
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

    /**
     * A servlet request or context that keeps its attributes and answers null to anything else.
     */
    private static <T> T proxy(Class<T> type, final Map<String, Object> attributes)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    String name = m.getName();
                    if (name.equals("getAttribute"))
                        return attributes.get(args[0]);
                    if (name.equals("setAttribute"))
                        attributes.put((String) args[0], args[1]);
                    else if (name.equals("removeAttribute"))
                        attributes.remove(args[0]);
                    else if (name.equals("getAttributeNames"))
                        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
                    else if (name.equals("hashCode"))
                        return System.identityHashCode(proxy);
                    else if (name.equals("equals"))
                        return proxy == args[0];
                    else if (m.getReturnType() == boolean.class)
                        return false;
                    return null;
                }
            }));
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
