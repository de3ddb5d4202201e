/*
 * Resource whose content, length, type and modification time come from its own fields, with the
 * bytes held in memory; name, URL, file and output stream come from the wrapped resource. Its
 * other package-visible fields are left for other code in the package to manage.
 */
package com.fensalor.web.container;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class CachedResource implements Resource {

    String name;
    int index;
    Resource resource;
    int size;
    int log2size;
    String mimeType;
    long lastMod;
    byte[] contents;
    CachedResource next;
    CachedResource next2;
    long lastCheckTime;
    int waiters;
    volatile int state;

    CachedResource(){}

    public String getName() {
        return resource.getName();
    }
    public URL getURL() {
        return resource.getURL();
    }
    
    public File getFile() {
        return resource.getFile();
    }
    
    /**
     * Each call returns a new stream over the same array, so readers never share a read position.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(contents);
    }
    
    public OutputStream getOutputStream() throws IOException {
        return resource.getOutputStream();
    }    

    public int getContentLength() {
        return size;
    }
    
    public String getContentType() {
        return mimeType;
    }
    
    public long getLastModified() {
        return lastMod;
    }
    
    /**
     * Reports an existing non-collection whatever the wrapped resource says.
     */
    public boolean exists() {
        return true;
    }
    
    public boolean isCollection() {
        return false;
    }
    
    public byte[] getContents() {
        return contents;
    }
}
