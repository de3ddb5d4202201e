/*
 * Base for EJBHome implementations whose container is injected after construction through
 * setContainer. Metadata and home handles are assembled from the container's home, interface and
 * primary-key classes and its session flags. Removal by handle goes through the bean's EJBObject,
 * while removal by primary key is refused.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.portable.EJBMetaDataImpl;
import com.fensalor.ejb.portable.HomeHandleImpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public abstract class EJBHomeImpl implements EJBHome {

  private Container container;

  protected EJBHomeImpl() {
  }

  final void setContainer(Container container)
      throws RemoteException {
    this.container = container;
  }

  /**
   * With assertions disabled, a call before setContainer returns null instead of failing.
   */
  protected final Container getContainer() {
    assert container != null;
    return container;
  }

  /**
   * A RemoteException from fetching or removing the object is reported as NoSuchObjectException
   * carrying the original's toString; RemoveException passes through unchanged.
   */
  public void remove(Handle handle)
      throws RemoteException, RemoveException {
    try {
      handle.getEJBObject().remove();
    } catch (RemoteException e) {
      throw new NoSuchObjectException(e.toString());
    }
  }

  public void remove(Object primaryKey) 
      throws RemoteException, RemoveException {
    throw new RemoveException("Operation not allowed");
  }

  /**
   * Builds new metadata on each call; nothing is cached.
   */
  public final EJBMetaData getEJBMetaData()
      throws RemoteException {
    return new EJBMetaDataImpl(container.getEJBHome(),
                               container.getHomeInterfaceClass(),
                               container.getRemoteInterfaceClass(),
                               container.getPrimaryKeyClass(),
                               container.isSession(),
                               container.isStatelessSession());
  }

  public final HomeHandle getHomeHandle()
      throws RemoteException {
    return new HomeHandleImpl(container.getEJBHome());
  }

}
