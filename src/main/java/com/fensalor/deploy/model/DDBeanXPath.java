/*
 * Compiles XPath expressions over descriptor beans through DDBeanNavigator and caches them by
 * expression text under a lock, so repeated requests for the same text share one instance.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.BaseXPath;
import com.fensalor.org.jaxen.JaxenException;

import java.util.WeakHashMap;

public class DDBeanXPath extends BaseXPath {
    // a cache of previously referenced XPath implementations.
    private static WeakHashMap<String, DDBeanXPath> cache = new WeakHashMap<String, DDBeanXPath>();

    private DDBeanXPath(String expr) throws JaxenException {
        super(expr, DDBeanNavigator.getInstance());
    }

    public static DDBeanXPath newInstance(String xpath) {
        synchronized (cache) {
            DDBeanXPath dxp = cache.get(xpath);
            if (dxp == null) {
                try {
                    dxp = new DDBeanXPath(xpath);
                } catch (JaxenException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                // The fresh copy is the only reference to this key, so the entry can vanish at any
                // garbage collection and the text is then compiled again.
                cache.put(new String(xpath), dxp);
            }
            return dxp;
        }
    }
}
