package com.fensalor.web.container;

import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.ServletStats;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

/**
 * Servlet component.
 *
 * @see com.fensalor.deploy.runtime.ServletModel
 */
public class ServletComponent extends WebComponent<Servlet>
    implements ServletConfig {

    /** The run as role. */
    private String runAsRole;

    /** The token. */
    private Object runAsToken;

    /** The stats for servlet. */
    private ServletStats stats;

    /**
     * Constructs a servlet component.
     *
     * @param container the servlet container
     * @param model the servlet model
     * @throws ServletException if an error occurs
     */
    ServletComponent(WebContainer container, ServletModel model)
	throws ServletException {
	super(container, model, Servlet.class);
	runAsRole = model.getRunAsRole();
	// The model's stats must be a ServletStats, or construction throws ClassCastException.
	stats = (ServletStats)model.getStats();
    }

    /**
     * Returns the servlet name.
     */
    public String getServletName() {
        return super.getName();
    }

    /**
     * Returns the servlet context.
     */
    @Override
    public ServletContext getServletContext() {
        // The container itself serves as the servlet context.
        return getContainer();
    }

    /**
     * Returns the stats for servlet.
     */
    public ServletStats getStats() {
	return stats;
    }

    /**
     * Returns the run-as-role.
     */
    public String getRunAsRole() {
	return runAsRole;
    }

    /**
     * Returns the token.
     */
    public Object getRunAsToken() {
	// Null until setRunAsToken is called.
	return runAsToken;
    }

    /**
     * Set the token.
     */
    public void setRunAsToken(Object token) {
	this.runAsToken = token;
    }

    /**
     * Called to initialize the servlet component.
     *
     * @param servlet the servlet
     * @throws Throwable if an error occurs
     */
    @Override
    protected void initializeComponent(Servlet servlet) throws Throwable {
	// Counted before init, so a servlet whose init throws is still counted as created.
	stats.addCreateCount();
        servlet.init(this);
    }

    /**
     * Called to destroy the servlet component.
     *
     * @param servlet the servlet
     */
    @Override
    protected void destroyComponent(Servlet servlet) {
	// Counted before destroy, so it is counted even if destroy throws.
	stats.addDestroyCount();
        servlet.destroy();
    }

    /**
     * Do service.
     *
     * @param request servlet request
     * @param response servlet response
     * @exception ServletException error during call service
     * @exception IOException I/O error
     */
    public void service(ServletRequest request, ServletResponse response) 
	throws ServletException, IOException {

	// A single-thread-model instance is taken from getComponent for this call and must be given
	// back; the finally returns it even when service throws. The other branch shares one instance
	// and releases nothing.
	if (isSingleThreadModel()) {	
	    Servlet servlet = getComponent();
	    try {
		servlet.service(request, response);
	    } catch (UnavailableException e) {
		// Marks the whole component unavailable, permanently or for the given seconds, then
		// rethrows so the caller still sees the error.
		setUnavailable(e.getMessage(), 
			       e.isPermanent(), e.getUnavailableSeconds()); 
		throw e;
	    } finally {
		releaseComponent(servlet);
	    }
	} else {
	    try {
		Servlet servlet = getComponent();
		servlet.service(request, response);
	    } catch (UnavailableException e) {
		setUnavailable(e.getMessage(), 
			       e.isPermanent(), e.getUnavailableSeconds()); 
		throw e;
	    }
	}
    }
}
