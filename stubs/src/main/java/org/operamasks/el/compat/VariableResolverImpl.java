/*
 * Stand-in for the outside EL library's JSP 2.0 variable resolver (org.operamasks.el.compat,
 * which can't be had): it resolves a name through the page context's EL resolver.
 */
package org.operamasks.el.compat;

import javax.el.ELContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.VariableResolver;

public class VariableResolverImpl implements VariableResolver {

    private PageContext pageContext;

    public VariableResolverImpl(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public Object resolveVariable(String name) throws ELException {
        try {
            ELContext ctx = pageContext.getELContext();
            return ctx.getELResolver().getValue(ctx, null, name);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }
}
