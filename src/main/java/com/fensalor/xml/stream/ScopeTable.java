package com.fensalor.xml.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stack of scopes of key/value bindings. A lookup searches the scopes
 * innermost first; closing a scope drops its bindings. The table starts
 * with one scope open.
 */
public class ScopeTable {
    private List<Map<String, String>> scopes = new ArrayList<Map<String, String>>();

    public ScopeTable() {
	openScope();
    }

    public void openScope() {
	scopes.add(new HashMap<String, String>());
    }

    /**
     * Closes the innermost scope; the outermost one is never closed.
     */
    public void closeScope() {
	if (scopes.size() > 1) {
	    scopes.remove(scopes.size() - 1);
	}
    }

    /**
     * Binds the key in the innermost scope; a null value hides the bindings
     * of the outer scopes.
     */
    public void put(String key, String value) {
	scopes.get(scopes.size() - 1).put(key, value);
    }

    /**
     * The value of the innermost binding of the key, or null.
     */
    public String get(String key) {
	for (int i = scopes.size() - 1; i >= 0; i--) {
	    Map<String, String> scope = scopes.get(i);
	    if (scope.containsKey(key)) {
		return scope.get(key);
	    }
	}
	return null;
    }

    /**
     * The non-null values bound to the key in all scopes, innermost first.
     */
    public Collection<String> getAll(String key) {
	List<String> values = new ArrayList<String>();
	for (int i = scopes.size() - 1; i >= 0; i--) {
	    String value = scopes.get(i).get(key);
	    if (value != null && !values.contains(value)) {
		values.add(value);
	    }
	}
	return values;
    }

    /**
     * The number of scopes opened beyond the outermost one.
     */
    public int getDepth() {
	return scopes.size() - 1;
    }
}
