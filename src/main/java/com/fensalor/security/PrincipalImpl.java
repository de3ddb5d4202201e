package com.fensalor.security;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * <code>Principal</code> implementations of basic user information.
 */
public class PrincipalImpl 
    implements Principal, Serializable {

    String name;

    /**
     * Realm name of domain to which this principal belongs.
     */
    String realmName;
    
    private static final long serialVersionUID = 4009675086990852801L;

    static Class x500Name = null;
    static Method getCommonName = null;

    /**
     * Create a <code>PrincipalImpl</code> with a name.
     * @param name This user's name
     */
    public PrincipalImpl(String name) { 
	try {
	    Class clazz = Class.forName("sun.security.x509.X500Name");
	    getCommonName = clazz.getMethod("getCommonName");
	    x500Name = clazz;
	} catch (Exception ee) {
	}
	this.name = name;
	if(name != null) {
	    int p0 = name.indexOf("CN=");
	    if(p0 != -1) {
		int p1 = name.indexOf(",", p0);
		if(p1 != -1) {
		    this.name = name.substring(p0 + 3, p1);
		}
	    }
	}
    }
    
    /**
     * Constructor
     */
    public PrincipalImpl(String name, String realm) {
	this(name);
	realmName = realm;
    }

    /**
     * Compares two Principals for equality.
     * @param another The Principal against which this PrincipalImpl 
     * is to be compared
     */
    public boolean equals(Object another) {
	if (!(another instanceof Principal)) {
	    return false;
	}
	if (another instanceof PrincipalImpl) {
	    String realm = ((PrincipalImpl)another).getRealmName();
	    if((this.realmName != null) && 
	       (!this.realmName.equals(realm))) 
		return false;
	}
	String pname = ((Principal)another).getName();
	try {
	    boolean isXName = (getCommonName != null) && 
		(x500Name != null) && 
		x500Name.isAssignableFrom(another.getClass());
	    if(isXName) {
		pname = (String)getCommonName.invoke(another);
	    }
	}
	catch(Exception e) { }
	return name.equals(pname) || (name.indexOf("CN=" + pname + ",") != -1) ||
	    (pname.indexOf("CN=" + name + ",") != -1);
    }

    /**
     * Returns the name for this <code>PrincipalImpl</code>.
     * @return String The name of this <code>PrincipalImpl</code>.
     */
    public String getName() {
	if(name != null) { 
	    int p0 = name.indexOf("CN=");
	    if(p0 != -1) {
		int p1 = name.indexOf(",", p0);
		if(p1 != -1) {
		    name = name.substring(p0 + 3, p1);
		}
	    }
	}
	return name;
    }

    /**
     * Returns the realm name for this user.
     * @return the name of the realm for this user
     */
    public String getRealmName() {
	return realmName;
    }

    /**
     * Set the realm name for this user.
     * @param str Realm name
     */
    public void setRealmName(String str) {
	realmName = str;
    }

    /**
     * Return a hash code for this user Principal.
     * @return int a hash code for this user Principal
     */
    public int hashCode() {
	return name.hashCode();
    }

    /**
     * Returns a string representation of this PrincipalImpl.
     */
    public String toString() {
	if (realmName != null)
	    return name + "[" + realmName + "]";
	else
	    return name;
    }
}
