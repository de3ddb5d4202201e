/*
 * Represents one reference from a component to an EJB. It is built either from a Java type or from
 * an ejb-ref or ejb-local-ref element. resolve finds a matching EJBModel in a module by checking
 * the bean type and the home, local or business interface names. On a match it stores the model as
 * the referent and sets isHome, isLocal and isLocalBean. getJndiName uses those flags to pick
 * which of the referent's JNDI names to return, and getObject wraps that name in a
 * javax.naming.Reference. If a referent is set only through setReferent or override, the flags
 * keep their current values.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.util.StringManager;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * EJB reference.
 */
@SuppressWarnings("unchecked")
public class EjbRef extends NamedObject implements Resolveable {

    /**
     * Bean type from ejb-ref-type; when non-null, resolve requires it to equal the model's
     * getType() ignoring case.
     */
    private String ejbType;
    
    /**
     * Home interface class name; when non-null it selects the remote-home branch of resolve ahead
     * of every other check.
     */
    private String home;
    
    private String remote;
    
    /**
     * Local home interface class name; checked in resolve only when home is null.
     */
    private String localHome;
    
    private String local;
    
    /**
     * The three flags below are written only by the private resolve and choose the referent JNDI
     * name returned by getJndiName.
     */
    private boolean isHome;
    
    private boolean isLocal;

    private boolean isLocalBean;
    
    /**
     * Raw ejb-link text; getLink turns an empty or missing value into null or the wildcard "*".
     */
    private String link;
    
    private EJBModel referent;
    
    private static final StringManager sm = StringManager.getManager();

    /**
     * Leaves every field null; readXml is what fills them.
     */
    EjbRef() {
    }

    /**
     * The class's kind decides which single slot is filled, so getType and resolve see exactly one
     * interface family.
     */
    public EjbRef(String name, Class type, String link) {
        super(name, type.getName());
        this.link = link;
        if (EJBHome.class.isAssignableFrom(type)) {
            home = type.getName();
        } else if (EJBLocalHome.class.isAssignableFrom(type)) {
            localHome = type.getName();
        } else {
            // A plain business interface goes into both remote and local, so resolve can match it
            // against either the model's local or its remote business interfaces.
            remote = local = type.getName();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        // Checks home, then localHome, then remote, then local; when remote and local hold the
        // same name, either one gives the same result.
        return (home != null ? home
                : localHome != null ? localHome
                : remote != null ? remote
                : local != null ? local
                : null);
    }

    /**
     * Returns the EJB type.
     */
    public String getEjbType() {
        return ejbType;
    }

    /**
     * Returns the home interface of the EJB.
     */
    public String getHome() {
        return home;
    }

    /**
     * Returns the remote interface of the EJB.
     */
    public String getRemote() {
        return remote;
    }

    /**
     * Returns the home interface of the local EJB.
     */
    public String getLocalHome() {
        return localHome;
    }

    /**
     * Returns the local interface of the local EJB.
     */
    public String getLocal() {
        return local;
    }
    
    /**
     * Returns the link of the referent.
     */
    public String getLink() {
        // A null result means an explicit JNDI name is configured, so no link search is needed.
        // "*" asks resolve(module, link) to try every EJB. For example, an empty link with an
        // empty jndiName gives "*".
        if (link != null && link.length() != 0) {
            return link;
        } else if (jndiName != null && jndiName.length() != 0) {
            return null;
        } else {
            return "*";
        }
    }

    /**
     * Returns the referent.
     */
    public EJBModel getReferent() {
        return referent;
    }

    /**
     * Sets the referent.
     */
    public void setReferent(EJBModel referent) {
        this.referent = referent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJndiName() {
        // Without a referent, the configured jndiName is returned. With one, a home reference
        // gives the local or remote home name, and a business reference gives the no-interface,
        // business-local or business-remote name.
        if (referent != null) {
            if (isHome) {
                return isLocal ? referent.getLocalJndiName()
                        : referent.getJndiName();
            } else {
                return isLocal ? (isLocalBean ? referent.getLocalBeanGlobalJndiName() : referent.getBusinessLocalJndiName())
                        : referent.getBusinessRemoteJndiName();
            }
        } else {
            return jndiName;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isResolved() {
        // && binds tighter than ||, so a non-empty jndiName alone also counts as resolved.
        return referent != null || jndiName != null && jndiName.length() > 0;
    }

    /**
     * Overrides the configuration from this object.
     */
    @Override
    public void override(NamedObject object) {
        // Only a non-null link or referent from the other object replaces this one's value; the
        // remaining fields are handled by NamedObject.override.
        super.override(object);
        EjbRef ref = (EjbRef) object;
        if (ref.link != null) {
            link = ref.link;
        }
        if (ref.referent != null) {
            referent = ref.referent;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean resolve(J2EEModule module, String link) {
        // A reference that already has a referent is never re-resolved, even against a different
        // link.
        if (referent != null) {
            return true;
        }
        if (!(module instanceof EJBModelContainer)) {
            return false;
        }
        // In wildcard mode, a mismatch is quietly skipped and the first EJB in getEjbList order
        // that matches wins.
        if (link.equals("*")) {
            for (EJBModel ejb : ((EJBModelContainer) module).getEjbList()) {
                if (resolve(ejb, false)) {
                    return true;
                }
            }
            return false;
        } else {
            // An explicit link names one EJB, so an interface mismatch there throws instead of
            // returning false.
            EJBModel ejb = ((EJBModelContainer) module).getEjb(link);
            if (ejb != null) {
                return resolve(ejb, true);
            } else {
                return false;
            }
        }
    }

    /**
     * Resolves this link to the specified EJBModel.
     */
    private boolean resolve(EJBModel model, boolean throwExcp) {
        // Checks run in order: bean type, then home or local-home interfaces, then business
        // interfaces. throwExcp selects whether a mismatch throws IllegalArgumentException or
        // returns false.
        if (ejbType != null && !ejbType.equalsIgnoreCase(model.getType())) {
            if (throwExcp) {
                throw new IllegalArgumentException(
                        sm.get("EJB_LINK_WRONG_TYPE", model.getName(),
                                getName()));
            } else {
                return false;
            }
        }
        // The model must expose a home with the same class name. A remote name is compared only
        // when it was also given.
        if (home != null) {
            if (model.getHome() == null || !home.equals(model.getHome().getName())) {
                if (throwExcp) {
                    throw new IllegalArgumentException(
                            sm.get("EJB_LINK_WRONG_HOME", model.getName(),
                                    getName()));
                } else {
                    return false;
                }
            } else if (remote != null && (model.getRemote() == null || !remote.equals(model.getRemote().getName()))) {
                if (throwExcp) {
                    throw new IllegalArgumentException(
                            sm.get("EJB_LINK_WRONG_REMOTE", model.getName(),
                                    getName()));
                } else {
                    return false;
                }
            } else {
                // A home reference resolved to the remote home makes getJndiName return
                // referent.getJndiName().
                isHome = true;
                isLocal = false;
                setReferent(model);
                return true;
            }
        } else if (localHome != null) {
            // Mirrors the home branch using localHome and local, and reuses the same message keys.
            if (model.getLocalHome() == null || !localHome.equals(model.getLocalHome().getName())) {
                if (throwExcp) {
                    throw new IllegalArgumentException(
                            sm.get("EJB_LINK_WRONG_HOME", model.getName(),
                                    getName()));
                } else {
                    return false;
                }
            } else if (local != null && (model.getLocal() == null || !local.equals(model.getLocal().getName()))) {
                if (throwExcp) {
                    throw new IllegalArgumentException(
                            sm.get("EJB_LINK_WRONG_REMOTE", model.getName(),
                                    getName()));
                } else {
                    return false;
                }
            } else {
                isHome = true;
                isLocal = true;
                isLocalBean = false;

                setReferent(model);
                return true;
            }
        } else {
            // The constructor and both readXml checks guarantee at least one business name once
            // both home names are null.
            assert remote != null || local != null;
            
            Class[] bizLocal = model.getBusinessLocal(), bizRemote = model.getBusinessRemote();
            // The local name is tried before the remote one. A single type stored in both slots
            // therefore binds to a business-local interface when the model offers one.
            if (local != null) {
                if (bizLocal != null) {
                    for (Class c : bizLocal) {
                        if (c.getName().equals(local)) {
                            isHome = false;
                            isLocal = true;
                            isLocalBean = false;
    
                            setReferent(model);
                            return true;
                        }
                    }
                }
                // The no-interface view matches when the bean class itself is the referenced type;
                // getJndiName then returns the local-bean global name.
                if (model.isLocalBean() && model.getEjbClass().getName().equals(local)) {
                    isHome = false;
                    isLocal = true;
                    isLocalBean = true;
                    
                    setReferent(model);
                    return true;
                }
            }
            // Reached when no local match was found, and also for a constructor-built reference
            // whose type is only a remote business interface.
            if (remote != null && bizRemote != null) {
                for (Class c : bizRemote) {
                    if (c.getName().equals(remote)) {
                        isHome = false;
                        isLocal = false;
                        
                        setReferent(model);
                        return true;
                    }
                }
            }
            // The message names the remote interface if one is set, otherwise the local one.
            if (throwExcp) {
                throw new IllegalArgumentException(
                        "EJB '" + model.getName() + "' does not have the required " +
                        "business interface '" + (remote != null ? remote : local) +
                        "' linked by '" + getName() + "'"
                );
            } else {
                return false;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject() {
        // The JNDI name travels in a "url" address for RefObjectFactory. The class name is the
        // reference's type.
        if (!isResolved()) {
            return null;
        }
        // The reference class is getType(), so it is the home name when one is set, otherwise the
        // business interface name.
        return new Reference(getType(),
                new StringRefAddr("url", getJndiName()),
                RefObjectFactory.class.getName(),
                null);
    }

    /**
     * {@inheritDoc}
     */
    public void readXml(XmlReader r) throws IOException, ScanException {
        // An ejb-ref element fills home and remote, and any other element is taken as
        // ejb-local-ref and fills localHome and local. The optional leaves are read in descriptor
        // order and give null when absent.
        if (r.atStart("ejb-ref")) {
            r.takeStart("ejb-ref");
            Descriptor.skipDescription(r);
            name = r.takeLeaf("ejb-ref-name");
            ejbType = r.peekLeaf("ejb-ref-type");
            home = r.peekLeaf("home");
            remote = r.peekLeaf("remote");
            link = r.peekLeaf("ejb-link");
            readInjections(r);
            r.takeEnd("ejb-ref");
            // This check runs after the end tag, so the whole element is consumed before the
            // ScanException is thrown.
            if (home == null && remote == null) {
                throw new ScanException("The home or remote element must be specified", r.getLocator());
            }
            
        } else {
            r.takeStart("ejb-local-ref");
            Descriptor.skipDescription(r);
            name = r.takeLeaf("ejb-ref-name");
            ejbType = r.peekLeaf("ejb-ref-type");
            localHome = r.peekLeaf("local-home");
            local = r.peekLeaf("local");
            link = r.peekLeaf("ejb-link");
            readInjections(r);
            r.takeEnd("ejb-local-ref");
            if (localHome == null && local == null) {
                throw new ScanException("The local-home or local element must be specified", r.getLocator());
            }
        }
    }
}
