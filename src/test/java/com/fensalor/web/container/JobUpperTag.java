package com.fensalor.web.container;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * A simple tag of the TLD that WebContainerJobsTest's tags.war holds (its body in
 * upper case after a prefix), and the class of the TLD's EL function reverse.
 */
public class JobUpperTag extends SimpleTagSupport {
    private String prefix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void doTag() throws JspException, IOException {
        StringWriter body = new StringWriter();
        getJspBody().invoke(body);
        getJspContext().getOut().write(prefix + body.toString().toUpperCase());
    }

    public static String reverse(String s) {
        return new StringBuilder(s).reverse().toString();
    }
}
