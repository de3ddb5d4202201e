/*
 * Picks a tag-file or page visitor based on the context's isTagFile flag and delegates Java source
 * generation to it. JspCompilationContext.compile invokes generate only after the parsed tree has
 * been stored.
 */
package com.fensalor.web.jsp.generator;

import java.io.IOException;

/**
 * JSP生成器. 解析 JSP 树, 生成 Java 代码.
 */
public final class JspGenerator {

    private JspGeneratorVisitor visitor;

    public static JspGenerator getJspGenerator(JspCompilationContext ctxt) {
        JspGeneratorVisitor v;
        if (ctxt.isTagFile()) {
           v = new TagFileGeneratorVisitor(ctxt);
        } else {
           v = new JspPageGeneratorVisitor(ctxt);
        }
        return new JspGenerator(v);
    }

    private JspGenerator(JspGeneratorVisitor visitor) {
        this.visitor = visitor;
    }

    public void generate() throws IOException {
        visitor.generate();
    }
}
