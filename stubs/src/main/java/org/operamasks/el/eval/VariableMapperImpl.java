/*
 * Stand-in for the outside EL library's variable mapper (org.operamasks.el.eval, which can't be
 * had): the one of org.glassfish.web:el-impl:2.2.
 */
package org.operamasks.el.eval;

public class VariableMapperImpl extends com.sun.el.lang.VariableMapperImpl {
}
