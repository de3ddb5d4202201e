/*
 * Tests the ejbgen tool's Main on a jar built at run time. The jar holds an EJB 3.0 descriptor for
 * one stateless session bean, Calc, with a remote home and a remote interface, plus the class
 * files of those three nested types. The test runs generate twice on the same jar, first for
 * client stubs and then with -server for the home implementation, and checks that the class files
 * appear. It then loads the generated home through a class loader over the server folder, whose
 * parent is the test's loader, and checks its types, its static method table and that it can be
 * instantiated.
 */
package com.fensalor.ejb.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.ejb.container.EJBHomeImpl;
import com.fensalor.ejb.container.MethodDesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ejbgen tool writes the generated classes of a bean jar.
 */
public class EjbGenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public interface Calc extends EJBObject {
        int mul(int a, int b) throws RemoteException;
    }

    public interface CalcHome extends EJBHome {
        Calc create() throws CreateException, RemoteException;
    }

    public static class CalcBean implements SessionBean {
        public void ejbCreate() {}
        public int mul(int a, int b) { return a * b; }
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbRemove() {}
        public void setSessionContext(SessionContext ctx) {}
    }

    /**
     * Binary-name prefix; nested classes use $ both in their names and in their .class file names.
     */
    private static final String PREFIX = "com.fensalor.ejb.generator.EjbGenTest$";

    private File beanJar() throws Exception {
        File jar = tmp.newFile("calc-ejb.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">\n"
            + " <enterprise-beans>\n  <session>\n   <ejb-name>Calc</ejb-name>\n"
            + "   <home>" + PREFIX + "CalcHome</home>\n   <remote>" + PREFIX + "Calc</remote>\n"
            + "   <ejb-class>" + PREFIX + "CalcBean</ejb-class>\n"
            + "   <session-type>Stateless</session-type>\n   <transaction-type>Container</transaction-type>\n"
            + "  </session>\n </enterprise-beans>\n</ejb-jar>\n").getBytes("UTF-8"));
        // Copies each class file from the test's class path into the jar under its path, for
        // example com/fensalor/ejb/generator/EjbGenTest$Calc.class.
        for (Class c : new Class[] { Calc.class, CalcHome.class, CalcBean.class }) {
            String entry = c.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            InputStream in = c.getClassLoader().getResourceAsStream(entry);
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks; read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
        }
        // Closing writes the jar's central directory, and without it the file cannot be read as a
        // jar.
        out.close();
        return jar;
    }

    @Test
    public void writesClientStubsAndServerViews() throws Exception {
        File jar = beanJar();
        // Collects the tool's messages so a failed assertion shows them; both runs append to the
        // same buffer.
        ByteArrayOutputStream log = new ByteArrayOutputStream();

        File client = tmp.newFolder("client");
        boolean ok = new com.fensalor.tools.ejbgen.Main(new PrintStream(log))
            .generate(new String[] { jar.getPath(), client.getPath() });
        assertTrue(log.toString(), ok);
        File pkg = new File(client, "com/fensalor/ejb/generator");
        // Each client stub is named _<type>_Stub from the binary name, one for the home and one
        // for the remote interface.
        assertTrue(new File(pkg, "EjbGenTest$_CalcHome_Stub.class").isFile());
        assertTrue(new File(pkg, "EjbGenTest$_Calc_Stub.class").isFile());

        File server = tmp.newFolder("server");
        ok = new com.fensalor.tools.ejbgen.Main(new PrintStream(log))
            .generate(new String[] { "-server", jar.getPath(), server.getPath() });
        assertTrue(log.toString(), ok);
        assertTrue(new File(server, "com/fensalor/ejb/generator/EjbGenTest$CalcBean_HomeImpl.class").isFile());

        // The home view loads, and its method table holds the home methods and then the remote ones.
        ClassLoader loader = new URLClassLoader(new URL[] { server.toURI().toURL() }, getClass().getClassLoader());
        Class home = loader.loadClass(PREFIX + "CalcBean_HomeImpl");
        assertTrue(EJBHomeImpl.class.isAssignableFrom(home) && CalcHome.class.isAssignableFrom(home));
        // Reads the public static __method_table field; get(null) works because the field is
        // static.
        MethodDesc[] table = (MethodDesc[]) home.getField("__method_table").get(null);
        // The table length is asserted as 5 + 6 = 11, and its first entry is the home's create,
        // tied to the bean's ejbCreate.
        assertEquals(5 + 6, table.length);
        assertEquals("create", table[0].getName());
        assertEquals(CalcBean.class.getMethod("ejbCreate"), table[0].getEjbMethod());
        // Calling the no-argument constructor checks that the generated class can be built; any
        // exception fails the test.
        home.newInstance();
    }
}
