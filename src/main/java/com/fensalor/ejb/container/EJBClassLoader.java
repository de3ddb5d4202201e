/*
 * Loads EJB classes through its DynamicClassLoader lookup first and, on a miss, retries through
 * the server class loader from LauncherUtil. URLs added here are also added to the
 * DynamicClassLoader parent when one was given.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.LauncherUtil;

import java.net.URL;

public class EJBClassLoader extends DynamicClassLoader {

  private DynamicClassLoader parent;

  /**
   * With the system loader as parent the parent field stays null, so addURL affects only this
   * loader.
   */
  public EJBClassLoader() {
    super(getSystemClassLoader());
  }

  public EJBClassLoader(DynamicClassLoader parentLoader) {
    super(parentLoader);
    this.parent = parentLoader;
  }

  @Override
  public synchronized void addURL(URL url) {
    if (parent != null) {
      parent.addURL(url);
    }
    super.addURL(url);
  }

  @Override
  protected synchronized Class<?> loadClass(String name, boolean flag) 
                       throws ClassNotFoundException {

    // With no server loader the original ClassNotFoundException is rethrown; otherwise a second
    // miss surfaces as Class.forName's own exception.
    ClassLoader serverLoader = LauncherUtil.getServerClassLoader();
    try {
      return super.loadClass(name, flag);
    } catch (ClassNotFoundException e) {
      if (serverLoader == null)
        throw e;
      else
        return Class.forName(name, flag, serverLoader);
    }
  }
}
