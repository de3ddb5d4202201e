/*
 * Models a resource-ref: a named reference to a resource with an authentication mode, a sharing
 * scope and an optional resource principal. readXml or the constructor fills these in, and ORB
 * types get a fixed java:comp name. override copies settings that are non-null on another
 * reference. getObject and getInjectedObject build java.net.URL types straight from the JNDI name
 * and give ORB types the ORBManager instance; other types become a JNDI Reference or go to the
 * superclass.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.corba.ORBManager;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class ResourceRef extends NamedObject
{
    public static final String APPLICATION_AUTH = "Application";
    public static final String CONTAINER_AUTH = "Container";
    public static final String SHAREABLE = "Shareable";
    public static final String UNSHAREABLE = "Unshareable";

    private String auth;

    private boolean shareable;

    private ResourcePrincipal principal;

    ResourceRef() {}

    public ResourceRef(String name, String type, String auth, boolean shareable) {
        super(name, type);
        this.auth = auth;
        this.shareable = shareable;
        checkResourceType(type);
    }

    public String getAuth() {
        return auth;
    }

    public String getSharingScope() {
        return shareable ? SHAREABLE : UNSHAREABLE;
    }

    public boolean isShareable() {
        return shareable;
    }

    public ResourcePrincipal getResourcePrincipal() {
        return this.principal;
    }

    public void setResourcePrincipal(ResourcePrincipal principal) {
        this.principal = principal;
    }

    @Override
    public void override(NamedObject target) {
        super.override(target);
        ResourceRef rr = (ResourceRef) target;
        if (rr.auth != null) {
            auth = rr.auth;
        }
        if (rr.principal != null) {
            principal = rr.principal;
        }
    }

    @Override
    public Object getObject() {
        if (!isResolved()) {
            return null;
        } else if (getType().equals("java.net.URL")) {
            try {
                return new URL(getJndiName());
            } catch (MalformedURLException e) {
                return null;
            }
        } else {
            return new Reference(getType(),
                                 new StringRefAddr("url", getJndiName()),
                                 RefObjectFactory.class.getName(), null);
        }
    }

    @Override
    public Object getInjectedObject(Object obj) throws Exception {
        String type = getType();
        // ORB types ignore the JNDI name and always inject whatever instance ORBManager returns.
        if (type.equals("org.omg.CORBA.ORB") || type.equals("org.omg.CORBA_2_3.ORB")) {
            return ORBManager.getORB();
        } else if (type.equals("java.net.URL")) {
            return new URL(getJndiName());
        } else {
            return super.getInjectedObject(obj);
        }
    }

    public void readXml(XmlReader xr) throws IOException, ScanException
    {
        // <!ELEMENT resource-ref
        //      (description?, res-ref-name, res-type, res-auth, res-sharing-scope?, injection-target*)>
        //
        // <!ELEMENT res-sharing-scope (#PCDATA)>
        // <!ELEMENT res-auth (#PCDATA) > <!-- "Application", "Container" -->
        // <!ELEMENT res-type (#PCDATA) >
        // <!ELEMENT res-ref-name (#PCDATA)>
        xr.takeStart("resource-ref");
        Descriptor.skipDescription(xr);
        this.name = xr.takeLeaf("res-ref-name");
        this.type = xr.takeLeaf("res-type");
        this.auth = xr.peekLeaf("res-auth");
        // res-auth is read as optional here, so a missing value defaults to container
        // authentication.
        if (auth == null) {
            auth = CONTAINER_AUTH;
        }
        String sharingScope = xr.peekLeaf("res-sharing-scope");
        // An omitted value or "Shareable", in any case, makes the ref shareable; any other value
        // means unshareable. For example, "shareable" gives true and "Unshareable" gives false.
        shareable = (sharingScope == null || sharingScope.equalsIgnoreCase(SHAREABLE));
        // Called after type is read, so ORB resource refs are bound to java:comp/ORB.
        checkResourceType(this.type);
        readInjections(xr);
        xr.takeEnd("resource-ref");
    }

    private void checkResourceType(String type) {
        if (type.equals("org.omg.CORBA.ORB") || type.equals("org.omg.CORBA_2_3.ORB")) {
            // 这是容器自带的资源，生成名称然后进行关联
            setJndiName("java:comp/ORB");
        }
    }
}
