/*
 * One node of a singly linked filter chain, holding a filter and the next FilterChain.
 * performFilter runs this node's filter with the node itself as the chain. When that filter calls
 * doFilter, the call moves to the next node's performFilter, or, for a chain of another type,
 * straight to its doFilter. Before either runs, async support is switched off on the real request
 * if the filter of the node about to hand off does not allow it.
 */
package com.fensalor.web.container;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

final class FilterChainImpl implements FilterChain {
    private FilterComponent filter = null;
    /**
     * Stays null until setNext is called; with a null next, doFilter returns without calling
     * anything, so processing ends at this node.
     */
    private FilterChain next = null;

    FilterChainImpl(FilterComponent filter) {
        this.filter = filter;
    }

    FilterComponent getFilterConfig() {
        return filter;
    }

    FilterChain getNext() {
        return next;
    }

    void setNext(FilterChain chain) {
        next = chain;
    }

    void performFilter(ServletRequest req, ServletResponse res)
        throws IOException, ServletException {
        tryDisableAsyncSupport(req);
        filter.doFilter(req, res, this);
    }

    /**
     * Called by this node's filter to continue. A next FilterChainImpl checks its own filter's
     * async flag inside performFilter, while any other kind of chain is checked against this
     * node's filter.
     */
    public void doFilter(ServletRequest req, ServletResponse res)
        throws IOException, ServletException {
        if (next instanceof FilterChainImpl) {
            ((FilterChainImpl) next).performFilter(req, res);
        } else {
            if (next != null) {
                tryDisableAsyncSupport(req);
                next.doFilter(req, res);
            }
        }
    }

    /**
     * Only ever turns async support off, acting on the request returned by Request.getRealRequest;
     * nothing here turns it back on.
     */
    private void tryDisableAsyncSupport(ServletRequest req) {
        if (!filter.getModel().isAsyncSupported()) {
            Request.getRealRequest(req).disableAsyncSupport();
        }
    }
}
