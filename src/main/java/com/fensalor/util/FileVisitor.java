/*
 * Callback for FileUtil walks; true from accept ends a search.
 */
package com.fensalor.util;

import java.io.File;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public interface FileVisitor {
    boolean accept(File zd, String entry);
    boolean accept(JarFile zf, JarEntry ze);
}
