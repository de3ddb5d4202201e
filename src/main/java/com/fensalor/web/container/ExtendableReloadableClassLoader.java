/*
 * Class loader whose resource lookup falls back to a list of extra base URLs when the inherited
 * lookup finds nothing. addExtendURL appends bases, and getResource tries them in insertion order,
 * returning the first URL a probe confirms. File bases are checked on the local filesystem, and
 * other bases are checked by opening a connection.
 */
package com.fensalor.web.container;

import com.fensalor.server.VMOptions;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ExtendableReloadableClassLoader extends ReloadableClassLoader {
    /**
     * Searched in the order added, and only after the inherited lookup has missed.
     */
    private List<URL> extURLs = new ArrayList<URL>();

    ExtendableReloadableClassLoader(String name) {
        super(name);
    }

    ExtendableReloadableClassLoader(String name, ClassLoader parent) {
        super(name, parent);
    }

    ExtendableReloadableClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }

    void addExtendURL(URL url) {
        extURLs.add(url);
    }

    @Override
    public URL getResource(String name) {
        URL url = super.getResource(name);
        // Extra bases are consulted only on a miss, so for a name found in both places the
        // inherited location wins.
        if (url == null) {
            url = getExtendResource(name);
        }
        return url;
    }

    private URL getExtendResource(String name) {
        for (URL base : extURLs) {
            URL res = null;
            if ("file".equals(base.getProtocol())) {
                 res = getResourceFromFileProtocal(name, base);
            } else {
                 res = getResourceFromURL(name, base);
            }
            if (res != null)
               return res;
        }
        return null;
    }

    /**
     * A name that cannot form a URL against base throws IllegalArgumentException instead of
     * returning null, which ends the whole search. For HTTP a HEAD request is sent, and any status
     * of 400 or more means absent; other protocols are probed by opening and closing a stream. Any
     * exception during the probe counts as absent.
     */
    private URL getResourceFromURL(String name, URL base) {
        URL url;
        try {
            url = new URL(base, name);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("name");
        }
        InputStream is;
        try {
            URLConnection uc = url.openConnection();
            if (uc instanceof java.net.HttpURLConnection) {
                java.net.HttpURLConnection huc = (java.net.HttpURLConnection) uc;
                huc.setRequestMethod("HEAD");
                if (huc.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                     return null;
            } else {
                is = url.openStream();
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
        
        return url;
    }

   private URL getResourceFromFileProtocal(String name, URL base) {
       try {
           // Resolving "." against base gives its directory; for example, file:/app/ext/lib.jar
           // yields file:/app/ext/.
           URL bs = new URL( base, "." );
           // Outside strict mode a leading slash is dropped so the name resolves under that
           // directory rather than from the root: "/img/a.png" against file:/app/ext/ becomes
           // file:/app/ext/img/a.png.
           String relName = ((!VMOptions.strict()) && name.startsWith("/")) 
                  ? name.substring( 1 ) : name;
           URL resURL = new URL(base, relName);
           // Rejects any name whose resolved path no longer starts with the base directory, so
           // lookups stay under it.
           if(!resURL.getFile().startsWith(bs.getFile()))
               return null;
           // Existence is checked on the filesystem with the unstripped name under the directory,
           // while the URL returned is the resolved one; any exception on the way yields null.
           String filename = bs.getFile().replace('/', File.separatorChar);
           File path = new File(filename);
           name = name.replace('/', File.separatorChar);
           File file = new File(path, name);
           return (file.exists()) ? resURL : null;
       } catch(Exception ex) {
       }
       return null;
   }
}
