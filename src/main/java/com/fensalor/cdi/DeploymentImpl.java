package com.fensalor.cdi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.ejb.spi.EjbDescriptor;

/**
 * The Weld deployment of one application: a single bean archive gathering the bean archives of
 * all its modules and libraries (see BeanDeploymentArchiveImpl), and the services the server gives
 * Weld.
 */
public class DeploymentImpl implements Deployment
{
    private ServiceRegistry services;
    private BeanDeploymentArchiveImpl archive;
    private boolean hasBeansXml;

    public DeploymentImpl(String name)
    {
        this.services = new SimpleServiceRegistry();
        this.archive = new BeanDeploymentArchiveImpl(name, new SimpleServiceRegistry());
    }

    /**
     * Adds a module root (a directory or an archive) loaded by loader. A web module root brings
     * WEB-INF/classes when it has WEB-INF/beans.xml, and each WEB-INF/lib jar with a
     * META-INF/beans.xml; any other root brings itself when it has META-INF/beans.xml.
     */
    public void addModule(File root, ClassLoader loader)
        throws IOException
    {
        File webInf = new File(root, "WEB-INF");
        URL xml;
        if (webInf.isDirectory()) {
            xml = findBeansXml(webInf, "beans.xml");
            if (xml != null)
                archive.addRoot(new File(webInf, "classes"), xml, loader);
            File[] jars = new File(webInf, "lib").listFiles();
            if (jars != null) {
                for (File jar : jars) {
                    URL jarXml = jar.getName().endsWith(".jar") ? findBeansXml(jar, "META-INF/beans.xml") : null;
                    if (jarXml != null)
                        archive.addRoot(jar, jarXml, loader);
                    xml = xml != null ? xml : jarXml;
                }
            }
        }
        else {
            xml = findBeansXml(root, "META-INF/beans.xml");
            if (xml != null)
                archive.addRoot(root, xml, loader);
        }
        if (xml != null)
            hasBeansXml = true;
    }

    /**
     * The URL of path inside root (a directory or a jar), or null when root has no such entry.
     */
    private static URL findBeansXml(File root, String path)
        throws IOException
    {
        if (root.isDirectory()) {
            File file = new File(root, path);
            return file.isFile() ? file.toURI().toURL() : null;
        }
        if (!root.isFile())
            return null;
        ZipFile zip = new ZipFile(root);
        try {
            if (zip.getEntry(path) == null)
                return null;
        }
        finally {
            zip.close();
        }
        return new URL("jar:" + root.toURI().toURL() + "!/" + path);
    }

    public void addEjb(EjbDescriptor<?> ejb)
    {
        archive.addEjb(ejb);
    }

    /**
     * Whether any root added had a beans.xml: only then is Weld started for the application.
     */
    public boolean hasBeansXml()
    {
        return hasBeansXml;
    }

    public List<BeanDeploymentArchive> getBeanDeploymentArchives()
    {
        return Collections.<BeanDeploymentArchive>singletonList(archive);
    }

    /**
     * Every class of the application belongs to its one archive.
     */
    public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass)
    {
        return archive;
    }

    public ServiceRegistry getServices()
    {
        return services;
    }
}
