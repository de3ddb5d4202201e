/*
 * Adds the dynamic servlet registration operations: load-on-startup, run-as role and async support
 * are written into the servlet model, and a ServletSecurityElement becomes programmatic security
 * constraints on the web module. setServletSecurity first collects the servlet's mapped URL
 * patterns and compares them with the module's existing constraints through checkUrlPatterns.
 * Patterns already covered by descriptor-defined constraints are reported as conflicts and block
 * any change, while a matching programmatic constraint is reused. Patterns are compared after
 * processUrl normalisation.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

public class ServletRegistrationDynamicImpl extends ServletRegistrationImpl implements ServletRegistration.Dynamic
{
    public ServletRegistrationDynamicImpl(ServletModel servletModel, WebContainer webContainer) {
        super(servletModel, webContainer);
    }

    public void setLoadOnStartup(int loadOnStartup) {
        webContainer.checkContextInitialized();
        servletModel.setLoadOnStartup(loadOnStartup);
    }

    public Set<String> setServletSecurity(ServletSecurityElement constraint) {
        if (constraint == null) {
            throw new IllegalArgumentException("constraint is null");
        }
        webContainer.checkContextInitialized();

        WebModule webModule = webContainer.getWebModule();
        // A one-element array lets checkUrlPatterns hand back the first matching programmatic
        // constraint alongside the conflict set it returns.
        final SecurityConstraint[] duplicated = {null};
        Set<String> conflict = checkUrlPatterns(duplicated);
        if (conflict.isEmpty()) {
            String[] urlPatterns = getUrlPatterns();
            if (duplicated[0] == null) {
                // With no programmatic constraint to reuse, a fresh one is created and registered
                // on the module before it is filled in below.
                duplicated[0] = new SecurityConstraint(false);
                webModule.addSecurityConstraint(duplicated[0]);
            }
            if (duplicated[0] != null) {
                // The existing programmatic constraint, or a newly added one, is used: its web
                // resources are replaced by one covering all of this servlet's patterns.
                SecurityConstraint defined = duplicated[0];
                WebResource wr = new WebResource();
                wr.setName("programWebResource");
                wr.setHttpMethods(new String[0]);
                wr.setUrlPatterns(urlPatterns);
                defined.setWebResources(new WebResource[] { wr });
                // Explicit roles win; with none, a DENY empty-role semantic stores an empty role
                // list, and PERMIT leaves the allowed roles as they were.
                if (constraint.getRolesAllowed().length > 0) {
                    defined.setAllowedRoles(constraint.getRolesAllowed());
                } else if (constraint.getEmptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY) {
                    defined.setAllowedRoles(new String[0]);
                }
                defined.setTransportGuarantee(constraint.getTransportGuarantee().name());
                Collection<HttpMethodConstraintElement> others = constraint.getHttpMethodConstraints();
                // Each per-method element gets its own new constraint limited to that method, and
                // the method is added to the omissions of the general resource; for example, a GET
                // element yields one GET-only constraint plus the general one omitting GET.
                if (others.size() == 0) {
                    wr.setHttpMethodOmissions(new String[0]);
                } else {
                    List<String> omissions = Utils.newList();
                    for (HttpMethodConstraintElement httpMethod : others) {
                        String method = httpMethod.getMethodName();
                        omissions.add(method);
                        SecurityConstraint sc1 = new SecurityConstraint(false);
                        webModule.addSecurityConstraint(sc1);
                        WebResource wr1 = new WebResource();
                        wr1.setName("programWebResource");
                        wr1.setUrlPatterns(urlPatterns);
                        wr1.setHttpMethods(new String[] { method });
                        sc1.setWebResources(new WebResource[] { wr1 });
                        if (httpMethod.getRolesAllowed().length > 0) {
                            sc1.setAllowedRoles(httpMethod.getRolesAllowed());
                        } else if (httpMethod.getEmptyRoleSemantic() == ServletSecurity.EmptyRoleSemantic.DENY) {
                            sc1.setAllowedRoles(new String[0]);
                        }
                        sc1.setTransportGuarantee(httpMethod.getTransportGuarantee().name());
                    }
                    String[] httpMethodOmissions = new String[omissions.size()];
                    omissions.toArray(httpMethodOmissions);
                    wr.setHttpMethodOmissions(httpMethodOmissions);
                }
            }
        }
        return conflict;
    }

    /**
     * Fills duplicated only while it is still empty, so the first matching programmatic constraint
     * in pattern order wins; each pattern matched by a descriptor constraint is added to the
     * result in its raw form.
     */
    private Set<String> checkUrlPatterns(SecurityConstraint[] duplicated) {
        WebModule webModule = webContainer.getWebModule();
        String[] urlPatterns = getUrlPatterns();
        Set<String> conflict = Utils.newSet();
        for (String urlPattern : urlPatterns) {
            String processed = processUrl(urlPattern);
            for (SecurityConstraint sc1 : webModule.getSecurityConstraints()) {
                // stop at the first web resource of this constraint that matches
                search:
                for (WebResource wr1 : sc1.getWebResources()) {
                    for (String pattern1 : wr1.getUrlPatterns()) {
                        // A descriptor-defined match counts as a conflict for this pattern, while
                        // a programmatic match is only remembered; either way the search moves on
                        // to the next constraint.
                        if (processed.equals(processUrl(pattern1))) {
                            if (sc1.isDefinedInDD()) {
                                conflict.add(urlPattern);
                            } else if (duplicated[0] == null) {
                                duplicated[0] = sc1;
                            }
                            break search;
                        }
                    }
                }
            }
        }
        return conflict;
    }

    private String[] getUrlPatterns() {
        WebModule webModule = webContainer.getWebModule();
        ServletMapping[] mappings = webModule.getServletMappings(getName());
        String[] urlPatterns = new String[mappings.length];
        for (int i = 0; i < mappings.length; ++i) {
            urlPatterns[i] = mappings[i].getUrlPattern();
        }
        return urlPatterns;
    }

    /**
     * Adds a leading slash unless the pattern begins with / or *, so 'admin/x' and '/admin/x'
     * compare equal while '*.jsp' is left unchanged.
     */
    private static String processUrl(String urlPattern) {
        if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*")) {
            return "/" + urlPattern;
        }
        return urlPattern;
    }

    public void setMultipartConfig(MultipartConfigElement multipartConfig) {
        // TODO 还没实现
    }

    public void setRunAsRole(String roleName) {
        webContainer.checkContextInitialized();
        servletModel.setRunAsRole(roleName);
    }

    public void setAsyncSupported(boolean isAsyncSupported) {
        webContainer.checkContextInitialized();
        model.setAsyncSupported(isAsyncSupported);
    }
}
