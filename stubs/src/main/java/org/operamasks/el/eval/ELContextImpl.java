/*
 * Stand-in for the outside EL library's ELContext (org.operamasks.el.eval, which can't be had):
 * a plain ELContext with a resolver given at construction and settable mappers.
 */
package org.operamasks.el.eval;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

public class ELContextImpl extends ELContext {

    private ELResolver resolver;
    private FunctionMapper functionMapper;
    private VariableMapper variableMapper;

    public ELContextImpl(ELResolver resolver) {
        this.resolver = resolver;
    }

    public ELResolver getELResolver() {
        return resolver;
    }

    public FunctionMapper getFunctionMapper() {
        return functionMapper;
    }

    public void setFunctionMapper(FunctionMapper functionMapper) {
        this.functionMapper = functionMapper;
    }

    public VariableMapper getVariableMapper() {
        return variableMapper;
    }

    public void setVariableMapper(VariableMapper variableMapper) {
        this.variableMapper = variableMapper;
    }
}
