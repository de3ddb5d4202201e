package com.fensalor.xml.parser;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An entity resolver over a catalog of public identifiers, each mapped to
 * a resource (a DTD) on the class path of a class loader. Entities of other
 * public identifiers are left to the parser (null is returned).
 */
public class Resolver implements EntityResolver {

    private final Map<String, String> resources = new HashMap<String, String>();
    private final Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

    /**
     * Maps the public identifier to the named resource of the loader (the
     * loader of this class when null).
     */
    public synchronized void registerCatalogEntry(String publicId, String resource,
                                                  ClassLoader loader) {
        resources.put(publicId, resource);
        loaders.put(publicId, loader);
    }

    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        if (publicId == null) {
            return null;
        }
        String resource;
        ClassLoader loader;
        synchronized (this) {
            resource = resources.get(publicId);
            loader = loaders.get(publicId);
        }
        if (resource == null) {
            return null;
        }
        if (loader == null) {
            loader = Resolver.class.getClassLoader();
        }
        URL url = loader.getResource(resource);
        if (url == null) {
            return null;
        }
        InputSource source = new InputSource(url.openStream());
        source.setPublicId(publicId);
        source.setSystemId(url.toString());
        return source;
    }
}
