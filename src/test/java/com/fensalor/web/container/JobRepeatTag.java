package com.fensalor.web.container;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A classic tag of the TLD that WebContainerJobsTest's tags.war holds; it
 * evaluates its body "times" times into a body content and writes that out in angle brackets.
 */
public class JobRepeatTag extends BodyTagSupport {
    private int times;
    private int done;

    public void setTimes(int times) {
        this.times = times;
    }

    public int doStartTag() {
        done = 0;
        return times > 0 ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    public int doAfterBody() {
        return ++done < times ? EVAL_BODY_AGAIN : SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        try {
            if (bodyContent != null)
                getPreviousOut().print("<" + bodyContent.getString() + ">");
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
