/*
 * Exposes a servlet model as a Servlet API registration whose mapping calls go through the web
 * container. addMapping first asks the container which patterns already belong to another servlet.
 * Only when there are none does it register all the patterns with the container and then append
 * the new ones to the module's persisted mapping list, so a call that reports conflicts changes
 * neither.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRegistration;

public class ServletRegistrationImpl extends RegistrationImpl implements ServletRegistration 
{
    /**
     * The same object passed to super, kept with its concrete type for the servlet-specific
     * accessors.
     */
    protected ServletModel servletModel;
    
    public ServletRegistrationImpl(ServletModel smodel, WebContainer wc) {
        super(smodel, wc);
        this.servletModel = smodel;
    }
    
    public String getRunAsRole() {
        return servletModel.getRunAsRole();
    }
     
    @Override
    public Set<String> addMapping(String... urlPatterns) {
        webContainer.checkContextInitialized();
        if (urlPatterns == null || urlPatterns.length == 0)
            throw new IllegalArgumentException("urlPatterns is null or empty");
        Set<String> conflicts = Utils.newSet();
        for (String pattern : urlPatterns) {
            if (webContainer.alreadyMappedToDifferentServlet(getName(), pattern)) 
                conflicts.add(pattern);
        }
        // Any one conflict blocks every pattern in the call; the caller gets the conflicting
        // patterns back, and an empty set means all were added.
        if (conflicts.isEmpty()) {
            webContainer.addServletMapping(getName(), false, urlPatterns);
            // Add it to the persisted list.

            ServletMapping[] maps = servletModel.getModule().getServletMappings(getName());
            // A mutable copy, so that patterns added in this loop are seen by later iterations:
            // for {"/a", "/a"} with neither persisted, only the first adds a ServletMapping.
            List<ServletMapping> list = new ArrayList<ServletMapping>(Arrays.asList(maps));
            for (String pattern : urlPatterns) {
                if (!containsMapping(list, pattern)) {
                    list.add(new ServletMapping(getName(), pattern));
                    servletModel.getModule().addServletMapping(getName(), pattern);
                }
            }
        }
        return conflicts;
    } 
    
    private static boolean containsMapping(List<ServletMapping> list, String pattern) {
        for (ServletMapping mapping: list)
	    if (pattern.equals(mapping.getUrlPattern()))
		return true;
	return false;
    }
    
    @Override
    public Collection<String> getMappings() {
        return webContainer.getServletMappings(getName());
    }

   
}
