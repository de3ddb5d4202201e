package com.fensalor.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/**
 * The base of the server's application class loaders: a URL class loader
 * whose jar: URLs use the given handler factory.
 */
public class UCPClassLoader extends URLClassLoader {

    public UCPClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }
}
