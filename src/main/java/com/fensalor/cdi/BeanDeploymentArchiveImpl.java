package com.fensalor.cdi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.ejb.spi.EjbDescriptor;

/**
 * The bean archive of an application: the classes of every module root and library that carries
 * a beans.xml, loaded with that root's class loader, their beans.xml files and the session beans of
 * the application. All of them make one archive, which sees every other.
 */
public class BeanDeploymentArchiveImpl implements BeanDeploymentArchive
{
    private String id;
    private ServiceRegistry services;
    private List<Class<?>> beanClasses = new ArrayList<Class<?>>();
    private List<URL> beansXml = new ArrayList<URL>();
    private List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();

    public BeanDeploymentArchiveImpl(String id, ServiceRegistry services)
    {
        this.id = id;
        this.services = services;
    }

    /**
     * Adds the classes under root (a directory or a jar) and the beans.xml that makes it a bean
     * archive. A class that cannot be loaded (a dependency it names is absent) is no bean and is
     * left out.
     */
    void addRoot(File root, URL xml, ClassLoader loader)
        throws IOException
    {
        beansXml.add(xml);
        if (root.isDirectory()) {
            addClasses(root, "", loader);
        }
        else if (root.isFile()) {
            ZipFile zip = new ZipFile(root);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class"))
                        addClass(name, loader);
                }
            }
            finally {
                zip.close();
            }
        }
    }

    private void addClasses(File dir, String prefix, ClassLoader loader)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                addClasses(file, prefix + file.getName() + "/", loader);
            else if (file.getName().endsWith(".class"))
                addClass(prefix + file.getName(), loader);
        }
    }

    private void addClass(String path, ClassLoader loader)
    {
        String name = path.substring(0, path.length() - 6).replace('/', '.');
        try {
            beanClasses.add(loader.loadClass(name));
        }
        catch (ClassNotFoundException ex) {
        }
        catch (LinkageError er) {
        }
    }

    void addEjb(EjbDescriptor<?> ejb)
    {
        ejbs.add(ejb);
    }

    public Collection<BeanDeploymentArchive> getBeanDeploymentArchives()
    {
        return Collections.emptyList();
    }

    public Collection<Class<?>> getBeanClasses()
    {
        return beanClasses;
    }

    public Collection<URL> getBeansXml()
    {
        return beansXml;
    }

    public Collection<EjbDescriptor<?>> getEjbs()
    {
        return ejbs;
    }

    public ServiceRegistry getServices()
    {
        return services;
    }

    public String getId()
    {
        return id;
    }
}
