/*
 * Resolves a request path to a servlet name, servlet path and path info using URL patterns.
 * populate builds the pattern table from JSP property groups and servlet mappings, and addMapping
 * and removeMapping change it. Each change builds a new sorted array and may clear the path-result
 * cache (sized 2000) that map checks before scanning. A path no pattern matches falls back to the
 * application's "/" mapping, then to the default servlet.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.JspPropertyGroup;
import com.fensalor.deploy.runtime.ServletMapping;
import com.fensalor.server.VMOptions;
import com.fensalor.util.SimpleCache;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ServletMapper {
    /**
     * Kept sorted so doMap takes the first match; populate must run before the other methods read
     * it.
     */
    private Mapping[] mappings;

    private String defaultServletName;

    private String jspServletName;

    private SimpleCache<String, MapResult> cache =
            SimpleCache.make(2000);

    private WebContainer container;

    /**
     * Set only by populate, for a servlet mapping whose pattern is exactly "/".
     */
    private Mapping appDefaultMap;

    ServletMapper(WebContainer container) {
        this.container = container;
    }

    void setDefaultServletName(String servletName) {
        this.defaultServletName = servletName;
    }

    void setJspServletName(String servletName) {
        this.jspServletName = servletName;
    }

    /**
     * Build the servlet mappings set.
     */
    void populate(ServletMapping[] servletMappings, JspPropertyGroup[] jspMappings) {
        List<Mapping> ms = new ArrayList<Mapping>();
        appDefaultMap = null;
        // JSP patterns go in first, so a servlet mapping with the same pattern is skipped.
        if (jspServletName != null) {
            for (JspPropertyGroup g : jspMappings) {
                if (!containsMapping(ms, g.getUrlPattern())) {
                    ms.add(new Mapping(jspServletName, g.getUrlPattern()));
                }
            }
        }

        for (ServletMapping sm : servletMappings) {
            if (!containsMapping(ms, sm.getUrlPattern())) {
                Mapping m = new Mapping(sm.getServletName(), sm.getUrlPattern());
                ms.add(m);
                if (sm.getUrlPattern().equals("/")) {
                    appDefaultMap = m;
                }
            }
        }

        mappings = new Mapping[ms.size()];
        ms.toArray(mappings);
        sortMappings(mappings);

        // Cached results may refer to patterns that were just replaced.
        cache.clear(); /* Cleanup mapping cache */
    }

    /**
     * Add new servlet mapping.
     */
    void addMapping(String servletName, String... urlPatterns) {
        addMapping(servletName, true, urlPatterns);
    }
    
    /**
     * Add new servlet mapping.
     */
    void addMapping(String servletName, boolean cacheClear, String... urlPatterns) {
        // A pattern that is already mapped is skipped whichever servlet holds it.
        List<Mapping> ms = new ArrayList<Mapping>(Arrays.asList(mappings));
        boolean added = false;

        for (final String urlPattern : urlPatterns) {
            /* Redundant mapping? */
            Mapping m = new Mapping(servletName, urlPattern);
            if (!containsMapping(ms, urlPattern)) {
                ms.add(m);
                added = true;
            }
        }

        if (added) {
            mappings = new Mapping[ms.size()];
            ms.toArray(mappings);
            sortMappings(mappings);

            // Callers passing false keep the cached results until a later clear.
            if (cacheClear) {
                cache.clear(); /* Cleanup mapping cache */
            }
        }
    }

    /**
     * Remove the given URL pattern for a servlet.
     */
    void removeMapping(String servletName, String urlPattern) {
        removeMapping(servletName, urlPattern, true);
    }
    
    /**
     * Remove the given URL pattern for a servlet.
     */
    void removeMapping(String servletName, String urlPattern, boolean cacheClear) {
        // The probe runs the pattern through the same leading-slash step as the stored mappings.
        Mapping probe = new Mapping(servletName, urlPattern);
        for (int i = 0; i < mappings.length; i++) {
            Mapping m = mappings[i];
            // Removes only the first entry with this servlet and pattern; nothing changes when
            // none matches.
            if (m.servletName.equals(servletName) && m.exp.exp.equals(probe.exp.exp)) {
                Mapping[] newms = new Mapping[mappings.length - 1];
                /* Copy preceding mappings */
                if (i != 0) {
                    System.arraycopy(mappings, 0, newms, 0, i);
                }

                /* Copy following mappings */
                if (i != (mappings.length - 1)) {
                    // With 5 mappings and i = 2, this copies mappings[3..4] into newms[2..3],
                    // which is 4 - 2 = 2 entries.
                    System.arraycopy(mappings, i + 1, newms, i, newms.length - i);
                }
                mappings = newms;
                if (m == appDefaultMap) {
                    appDefaultMap = null;
                }
                if (cacheClear) {
                    cache.clear(); /* Cleanup mapping cache */
                }

                return;
            }
        }
    }

    /**
     * Returns a list of mapped virtual paths.
     */
    List<String> getMappings(String servletName) {
        List<String> ss = Utils.newList();
        for (Mapping m : mappings) {
            if (m.servletName.equals(servletName)) {
                ss.add(m.exp.exp);
            }
        }

        return ss;
    }

    /**
     * Map a servlet path to the servlet name.
     */
    MapResult map(String path) {
        // Only non-null results are cached, so a path that maps to nothing is looked up again on
        // each call.
        MapResult result = cache.get(path);
        if (result == null) {
            result = doMap(path);
            if (result != null) {
                cache.put(path, result);
            }
        }

        return result;
    }

    /**
     * Map a servlet path to the servlet name.
     */
    private final MapResult doMap(String path) {
        MapResult result = null;

        for (Mapping m : mappings) {
            // A non-negative index splits the path: 4 on "/app/x/y" gives servlet path "/app" and
            // path info "/x/y".
            int idx = m.exp.getMatches(path);
            if (idx >= 0) { /* Matches */
                result = new MapResult();
                result.servletName = m.servletName;
                result.servletPath = path.substring(0, idx);
                // An index equal to the path length leaves pathInfo null.
                if (idx < path.length()) {
                    result.pathInfo = path.substring(idx);
                }
                return result;
            }
        }

        try {
            // The "/" mapping takes the whole path as servlet path, with no path info.
            if (appDefaultMap != null) {
                result = new MapResult();
                result.servletName = appDefaultMap.servletName;
                result.servletPath = path;
                return result;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        /* Use the default servlet target */
        if (defaultServletName != null) {
            // Returns null when there is no default servlet either.
            result = new MapResult();
            result.servletPath = path;
            result.pathInfo = null;
            result.servletName = defaultServletName;
        }

        return result;
    }

    private static boolean containsMapping(List<Mapping> ms, String urlPattern) {
        for (Mapping m : ms) {
            if (urlPattern.equals(m.exp.exp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the same pattern already belongs to a different servlet.
     */
    boolean alreadyMappedToDifferentServlet(String servletName, String urlPattern) {
        for (Mapping m : mappings) {
            if (!m.servletName.equals(servletName) && urlPattern.equals(m.exp.exp)) {
                return true;
            }
        }

        return false;
    }

    /*
     * Sort Servlet bindings.
     */
    private static void sortMappings(Mapping[] maps) {
        // Insertion sort moving each entry left while Regexp.comp ranks it above its neighbour;
        // entries that compare equal keep their order.
        int len = maps.length;
        for (int i = 1; i < len; i++) {
            Mapping m = maps[i], mj;
            int j = i;
            while (j > 0 && Regexp.comp(m.exp, (mj = maps[j - 1]).exp) > 0) {
                maps[j] = maps[j - 1];
                j--;
            }
            maps[j] = m;
        }
    }

    /**
     * Internal servlet mappings.
     */
    private static class Mapping {
        String servletName;
        Regexp exp;

        Mapping(String servletName, String urlPattern) {
            this.servletName = servletName;
            if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*")) {
                urlPattern = '/' + urlPattern;
            }
            this.exp = new Regexp(urlPattern);

            /* Set regex case-sensitive? */
            if (!exp.exact && !VMOptions.strict()) {
                exp.ignoreCase = true;
            }
        }
    }

    /**
     * Servlet mapping result.
     */
    static class MapResult {
        String servletName;

        String servletPath;

        String pathInfo;
    }

}
