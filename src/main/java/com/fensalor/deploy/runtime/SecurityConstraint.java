package com.fensalor.deploy.runtime;

/**
 * A security-constraint of a web module: the web resources it covers, the roles allowed to
 * reach them and the transport guarantee.
 */
public class SecurityConstraint {
    private WebResource[] webResources = new WebResource[0];
    /** null: no auth-constraint; empty: nobody may reach the resources. */
    private String[] allowedRoles;
    private String transportGuarantee;
    private boolean definedInDD;

    /**
     * A constraint of the deployment descriptor.
     */
    public SecurityConstraint() {
        this(true);
    }

    /**
     * A constraint of the descriptor (true) or of annotations and the servlet API (false).
     */
    public SecurityConstraint(boolean definedInDD) {
        this.definedInDD = definedInDD;
    }

    public WebResource[] getWebResources() {
        return webResources;
    }

    public void setWebResources(WebResource[] webResources) {
        this.webResources = webResources;
    }

    public String[] getAllowedRoles() {
        return allowedRoles;
    }

    public void setAllowedRoles(String[] allowedRoles) {
        this.allowedRoles = allowedRoles;
    }

    public String getTransportGuarantee() {
        return transportGuarantee;
    }

    public void setTransportGuarantee(String transportGuarantee) {
        this.transportGuarantee = transportGuarantee;
    }

    /**
     * Whether the constraint has an auth-constraint, that is whether a caller must be
     * authenticated (and in an allowed role) to reach its resources.
     */
    public boolean needAuth() {
        return allowedRoles != null;
    }

    public boolean isDefinedInDD() {
        return definedInDD;
    }
}
