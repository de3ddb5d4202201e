/*
 * Collects the security constraints of one servlet URL pattern, per HTTP method, and turns them
 * into JACC action strings. Constraints named for specific methods go into MethodInfo entries in
 * methodMap, and otherMethodSpec holds those for every method not in the map. The set and add
 * methods record constraints and create entries on demand; the fill and get methods read both
 * kinds of state. A constraint that covers every method except a few is written as "!" plus a
 * comma list; one that covers only named methods is written as the plain list. Action strings
 * reflect only what has been recorded before they are read.
 */
package com.fensalor.web.container;

import com.fensalor.security.Role;

import java.security.Permissions;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.WebUserDataPermission;

public class URLPattern {
	static final int EXACT     = 0;
	static final int PREFIX    = 1;
	static final int EXTENSION = 2;
	static final int DEFAULT   = 3;
	
	/**
	 * An empty method part in a JACC action string means every HTTP method.
	 */
	static final String ALL_METHOD_ACTION = "";

	int patternType;
	/**
	 * Length of the unqualified pattern, so that addQualifier can compare against that part alone
	 * after qualifiers have been appended to patternSpec.
	 */
	int patternLength;
	boolean irrelevant;
	/**
	 * Starts as the escaped pattern; addQualifier appends ":" and each qualifying pattern, and the
	 * result is the name given to every permission built here.
	 */
	StringBuffer patternSpec;

	/**
	 * Holds only methods that some constraint named explicitly, keyed by method name, with at most
	 * one entry per name.
	 */
	Map<String, MethodInfo> methodMap;
	/**
	 * Stands for every method that has no entry in methodMap; its state decides whether an action
	 * string is a list or a "!" exclusion list.
	 */
	MethodInfo otherMethodSpec;
	
	public static final String ESCAPED_COLON = "%3A";

    public URLPattern(String pattern) {
        // Colons are escaped because ":" separates the pattern from its qualifiers in patternSpec.
        String xPattern = pattern.replaceAll(":", ESCAPED_COLON);
        patternType = patternType(xPattern);
        patternLength = xPattern.length();
        irrelevant = false;
        this.patternSpec = new StringBuffer(xPattern);
        this.otherMethodSpec = new MethodInfo(null, null);
        methodMap = new HashMap<String, MethodInfo>();
    }

	static int patternType(String pattern) {
        if (pattern.startsWith("*."))
			return EXTENSION;
        else if (pattern.startsWith("/") && pattern.endsWith("/*")) 
			return PREFIX;
		else if (pattern.equals("/")) 
			return DEFAULT;
		else
			return EXACT;
    }

    // Transport types: MethodInfo.NONE, INTEGRAL, CONFIDENTIAL, 0 = unknown
    static int transportType(String transportType) {
		// Null, empty and "none" all map to NONE, case-insensitively; an unknown name gives 0, and
		// because callers OR the result in, 0 leaves the stored transport unchanged.
		int type;
		if (transportType == null || transportType.length() == 0 ||
			transportType.equalsIgnoreCase("none")) {
			type = MethodInfo.NONE;
		} else if (transportType.equalsIgnoreCase("INTEGRAL")) {
			type = MethodInfo.INTEGRAL;
		} else if (transportType.equalsIgnoreCase("CONFIDENTIAL")) {
			type = MethodInfo.CONFIDENTIAL;
		} else {
			type = 0;
		}
		return type;
	}


    static boolean matches(String pattern, String uri) {
        if (pattern.equals(uri)) {
            return true;
        } else if (pattern.startsWith("/") && pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            int plen = prefix.length();
            if (plen == 0)
                return true;
            return uri.startsWith(prefix) &&
                    (uri.length() == plen || uri.substring(plen).startsWith("/"));
        } else if (pattern.startsWith("*.")) {
            // "*.jsp" matches "/x/y.jsp" because the last dot comes after the last slash; a URI
            // with no slash never matches.
            int slash = uri.lastIndexOf('/');
            int dot = uri.lastIndexOf('.');
            return slash >= 0 && dot > slash &&
                    uri.endsWith(pattern.substring(1));
        } else {
            // Exact patterns match only by the equality test above; of the remaining patterns,
            // only "/" matches a different URI.
            return pattern.equals("/");
        }
    }

	void addQualifier(String qualifier) {
        String xq = qualifier.replaceAll(":", ESCAPED_COLON);
        // A qualifier matching the pattern itself makes this pattern irrelevant
        if (matches(xq, patternSpec.substring(0, patternLength)))
            irrelevant = true;
        // The qualifier is appended even when it marks the pattern irrelevant.
        patternSpec.append(":").append(xq);
    }

	/**
	 * Returns the existing entry for the method, or creates one from otherMethodSpec and registers
	 * it, so repeated names share one entry.
	 */
	private MethodInfo addMethodInfo(String method) {
		MethodInfo minfo = methodMap.get(method);
		if (minfo == null) {
			minfo =  new MethodInfo(method, otherMethodSpec);
			methodMap.put(method, minfo);
		}
		
		return minfo;
	}

	void setTransportTypeForMethods(String transportType, String[] methods,
			boolean isOtherMethod) {
		Collection<String> methodList = null;
		if (methods != null)
			methodList = Arrays.asList(methods);

		setTransportTypeForMethods(transportType, methodList, isOtherMethod);
	}

	void setTransportTypeForMethods(String transportType,
			Collection<String> methods, boolean isOtherMethod) {
		// Transport types are OR-ed in, so repeated constraints add to what is allowed and never
		// remove it. A null or empty method list means the constraint applies to all methods.
		int type = transportType(transportType);
		boolean allMethodAction = (methods == null || methods.size() == 0);
		if (!allMethodAction) {
			for (String method : methods) {					
				MethodInfo minfo = addMethodInfo(method);
				// With isOtherMethod set, the listed methods are omissions: they get entries but
				// no transport.
				if (!isOtherMethod)
					minfo.transportType |= type;
			}
		}
		
		if (isOtherMethod || allMethodAction) {
			this.otherMethodSpec.transportType |= type;
			
			// Spreads the transport to every known method outside the list. Example: the map holds
			// GET and POST and the call is ["GET"] with isOtherMethod: GET only gets an entry,
			// otherMethodSpec gets the type, and the recursive call, whose flag is false, gives it
			// to POST. That call has a non-empty list and a false flag, so it does not recurse
			// again.
			Collection<String> metList = this.getRetainNonOmissionMethods(methods);
			if (metList.size() > 0)
				this.setTransportTypeForMethods(transportType, metList, false);
		}
	}

	/**
	 * Adds at most one WebUserDataPermission per transport: NONE, INTEGRAL and
	 * CONFIDENTIAL. Each action string is the method part, then ":", then the transport name.
	 */
	void fillPermissionsForTransport(Permissions permissions) {
		String patySpec = patternSpec.toString();
		String actions = null;
		// fill in NONE transport
		
		boolean isOtherMethodNoneType = this.otherMethodSpec.isTransportAllowed(MethodInfo.NONE);
		Collection<String> noneMethods = this.getTransportMethodNames(MethodInfo.NONE);
		// If the other methods allow NONE, the permission covers all methods except the known ones
		// that don't. Example: GET allows NONE and POST is CONFIDENTIAL only, giving "!POST"
		// followed by ":" and NONE's name.
		if (isOtherMethodNoneType) {
			Collection<String> methods = getRetainNonOmissionMethods(noneMethods);
			if (!methods.isEmpty()) {
				actions = "!" + getActions(methods);
			} else { // All methods are transport none
				actions = ALL_METHOD_ACTION;
			}
		} else if (!noneMethods.isEmpty()) { // NONE type
			actions = getActions(noneMethods);
		}
		// A null here means no method allows NONE, so no NONE permission is added.
		if (actions != null) {
			actions += ":" + MethodInfo.getTransportTypeString(MethodInfo.NONE);
			permissions.add(new WebUserDataPermission(patySpec, actions));
		}
			
		// fill in INTEGRAL authorization
		actions = getActionsForNonNoneTransport(MethodInfo.INTEGRAL, isOtherMethodNoneType, noneMethods);
		if (actions != null) {			
			permissions.add(new WebUserDataPermission(patySpec, actions));
		} 
			
		// fill in CONFIDENTIAL authorization
		actions = getActionsForNonNoneTransport(MethodInfo.CONFIDENTIAL, isOtherMethodNoneType, noneMethods);
		if (actions != null) {			
			permissions.add(new WebUserDataPermission(patySpec, actions));
		} 					
	}
	
	/**
	 * Methods that also allow NONE are dropped because the NONE permission already covers them.
	 * NONE is rejected because fillPermissionsForTransport builds NONE itself.
	 */
	private String getActionsForNonNoneTransport(int transportType, boolean isOtherMethodNoneType, Collection<String> noneMethods) {
		if (transportType == MethodInfo.NONE) {
			throw new IllegalArgumentException();
		}
		
		String actions = null;
		
		Collection<String> transportMethods = this.getTransportMethodNames(transportType);
		// The transport's methods, minus those that also allow NONE.
		Collection<String> methods = this.getRetainNonOmissionMethods(transportMethods, noneMethods);
			
		if (otherMethodSpec.isTransportAllowed(transportType)) {
			if (isOtherMethodNoneType) {
				if (methods.isEmpty()) {
					// All methods of this transport type are also NONE type
					return null;
				}
				actions = getActions(methods);
			} else {
				actions = ALL_METHOD_ACTION;					
				Collection<String> desMethods = getRetainNonOmissionMethods(methods);
				if (desMethods.size() > 0) {
					actions = "!" + getActions(desMethods);
				} 
			}
		} else {
			// getActions gives null for an empty list, and then no permission is made for this
			// transport.
			actions = getActions(methods);
		}
		
		if (actions != null) {
			actions += ":" + MethodInfo.getTransportTypeString(transportType);
		}
		
		return actions;
	}

	void addExcludedMethods(String[] methods, boolean isOtherMethod) {
		Collection<String> methodList = null;
		if (methods != null)
			methodList = Arrays.asList(methods);

		addExcludedMethods(methodList, isOtherMethod);	
	}

	/**
	 * Same shape as setTransportTypeForMethods: the recursion passes false, so the remaining
	 * known methods are marked excluded themselves.
	 */
	void addExcludedMethods(Collection<String> methods, boolean isOtherMethod) {
		boolean allMethodAction = (methods == null || methods.size() == 0);
		// When the flag is set, the listed methods get entries but stay unexcluded, since they are
		// omissions.
		if (methods != null && methods.size() > 0) {			
			for (String method : methods) {					
				MethodInfo minfo = this.addMethodInfo(method);
				if (!isOtherMethod)
					minfo.excluded = true;
			}
		} 
		
		if (isOtherMethod || allMethodAction) {
			this.otherMethodSpec.excluded = true;

			Collection<String> metList = this.getRetainNonOmissionMethods(methods);
			if (metList.size() > 0)
				this.addExcludedMethods(metList, false);
		}
	}

	/**
	 * Returns null if nothing is excluded, "" if every method is excluded, "!" plus the known
	 * methods that are not excluded if the other methods are, and otherwise the list of excluded
	 * methods.
	 */
	String getExcludedActions() {
	    String actions = null;	
		
		// fill per-method -QUAL authorization
		Collection<String> methods = this.getExcludedMethodNames();
		if (otherMethodSpec.excluded) {
			actions = ALL_METHOD_ACTION;
			Collection<String> desMethods = this
					.getRetainNonOmissionMethods(methods);
			if (desMethods.size() > 0) {
				actions = "!" + getActions(desMethods);
			} 
		} else {
			if (methods.size() > 0) {
				actions = getActions(methods);
			} 
		}
		return actions;
	}

	private Collection<String> getExcludedMethodNames() {
		Set<String> names = new HashSet<String>();
		Collection<MethodInfo> minfos = methodMap.values();
		for (MethodInfo minfo : minfos) {
			if (minfo.excluded) {
				names.add(minfo.method);
			}
		}
		return names;
	}

	private Collection<String> getNoAuthMethodNames() {
		Set<String> names = new HashSet<String>();
		Collection<MethodInfo> minfos = methodMap.values();
		for (MethodInfo minfo : minfos) {
			if (!minfo.isAuthConstrained()) {
				names.add(minfo.method);
			}
		}
		return names;
	}

	private Set<String> getTransportMethodNames(int transportType) {
		Set<String> names = new HashSet<String>();
		Collection<MethodInfo> minfos = methodMap.values();
		for (MethodInfo minfo : minfos) {
			if (minfo.isTransportAllowed(transportType)) {
				names.add(minfo.method);
			}
		}
		return names;
	}

	/**
	 * Uses the same rule as getExcludedActions, applied to methods without an auth constraint,
	 * which are unchecked.
	 */
	String getUncheckedActions() {
		String actions = null;

		// fill in -QUAL authorization
		Collection<String> methods = this.getNoAuthMethodNames();
		if (!otherMethodSpec.isAuthConstrained()) {
			actions = ALL_METHOD_ACTION;
			Collection<String> desMethods = this.getRetainNonOmissionMethods(methods);
			if (desMethods.size() > 0) {
				actions = "!" + getActions(desMethods);
			} 
		} else {
			if (methods.size() > 0) {
				actions = getActions(methods);
			} 
		}
	
		return actions;
	}

	/**
	 * Wraps the array in a list view and hands it to the Collection overload; a null array stays
	 * null, so the constraint covers all methods.
	 */
	void addRoleForMethods(Role[] allRoles, String[] roles, String[] methods, boolean normalPattern) {
		Collection<String> methodList = null;
		if (methods != null)
			methodList = Arrays.asList(methods);

		addRoleForMethods(allRoles, roles, methodList, normalPattern);
	}

	void addRoleForMethods(Role[] allRoles, String[] roles,
			Collection<String> methods, boolean normalPattern) {
		// roles must be non-null because it is iterated. "*" expands to the names of allRoles, and
		// names already present are skipped, so each roles list holds no duplicates.
		boolean allMethodAction = (methods == null || methods.size() == 0);

		if (methods != null && methods.size() > 0) {
			for (String method : methods) {					
				MethodInfo minfo = this.addMethodInfo(method);
				// When normalPattern is true, the listed methods only get entries. The roles go to
				// otherMethodSpec and, through the recursive call with false, to every other known
				// method.
				if (!normalPattern) {
					for (String role : roles) {
						if (role.equals("*")) {
							for (Role r : allRoles) {
								String roleName = r.getName();
								if (!minfo.roles.contains(roleName))
									minfo.roles.add(roleName);
							}
						} else if (!minfo.roles.contains(role)) {
							minfo.roles.add(role);
						}
					}
				}
			}					
		}
		
		if (normalPattern || allMethodAction) {
			for (String role : roles) {
				if (role.equals("*")) {
					for (Role r : allRoles) {
						String roleName = r.getName();
						if (!otherMethodSpec.roles.contains(roleName))
							otherMethodSpec.roles.add(roleName);
					}
				} else if (!otherMethodSpec.roles.contains(role)) {
					otherMethodSpec.roles.add(role);
				}
			}
			Collection<String> metList = this.getRetainNonOmissionMethods(methods);
			if (metList.size() > 0)
				this.addRoleForMethods(allRoles, roles, metList, false);
		}
	}

	Map<String, String> getRoleActions() {
		Map<String, Collection<String>> roleMetMap = this.getRoleMethodsMap();
		String actions;
		List<String> roles = null;
		Map<String, String> roleAction = new HashMap<String, String>();
		// A role held by the other methods maps to null, or to "!" plus the known methods that
		// don't grant it. Example: with the other methods and GET granting "admin" and POST not,
		// "admin" gets "!POST".
		if (!otherMethodSpec.excluded && otherMethodSpec.isAuthConstrained()) {
			roles = otherMethodSpec.roles;
			for (String role : roles) {
				actions = null;
				Collection<String> metList = roleMetMap.get(role);
				if (metList != null)
					metList = this.getRetainNonOmissionMethods(metList);
				
				if (metList != null && !metList.isEmpty()) {
					actions = "!" + getActions(metList);
				}
				roleAction.put(role, actions);
			}
		}
		
		// Roles not held by the other methods map to the plain list of known methods that grant
		// them; roles handled above are skipped.
		if (!methodMap.isEmpty()) {
			Set<Map.Entry<String, Collection<String>>> entries = roleMetMap.entrySet();
			for (Map.Entry<String, Collection<String>> entry : entries) {
				String role = entry.getKey();
				if (roles != null && roles.contains(role))
					continue;
				
				Collection<String> methods = entry.getValue();
				if (!methods.isEmpty()) {
					actions = getActions(methods);
					roleAction.put(role, actions);
				}
			}
		}
		
		return roleAction;
	}
	
	private Collection<String> getRetainNonOmissionMethods(Collection<String> omissionNames) {
		return getRetainNonOmissionMethods(this.methodMap.keySet(), omissionNames);
	}

	private Collection<String> getRetainNonOmissionMethods(Collection<String> allNames, Collection<String> omissionNames) {
		// Always returns a new set, all names minus the omissions, so callers may change it; a
		// null or empty omission list gives a copy of every name.
		Set<String> methodSet = new HashSet<String>(allNames);
		if (omissionNames != null && omissionNames.size() > 0)
			methodSet.removeAll(omissionNames);
		
		return methodSet;
	}

	/**
	 * Inverts the per-method role lists into role to method names, skipping methods that are
	 * excluded or have no auth constraint, since those get no role permission.
	 */
	private Map<String, Collection<String>> getRoleMethodsMap() {
		Map<String, Collection<String>> roleMetMap = new HashMap<String, Collection<String>>();
		Collection<MethodInfo> minfos = this.methodMap.values();
		for (MethodInfo mif : minfos) {
			if (mif.excluded || !mif.isAuthConstrained()) 
				continue;
			
			List<String> roles = mif.roles;
			for (String role : roles) {
				Collection<String> metSet = roleMetMap.get(role);
				if (metSet == null) {
					metSet = new HashSet<String>();
					roleMetMap.put(role, metSet);
				}
				metSet.add(mif.method);
			}
		}
		
		return roleMetMap;
	}	
	
	/**
	 * Joins the names with commas, in the collection's iteration order, which is unordered for the
	 * HashSets passed here; an empty or null input gives null.
	 */
	private static String getActions(Collection<String> metths) {
		if (metths == null || metths.size() == 0) {
			return null;
		} else {
			StringBuffer sb = null;
			for (String metth : metths) {
				if (sb == null)
					sb = new StringBuffer();
				else
					sb.append(",");

				sb.append(metth);
			}
			return sb == null ? null : sb.toString();
		}
	}
}
