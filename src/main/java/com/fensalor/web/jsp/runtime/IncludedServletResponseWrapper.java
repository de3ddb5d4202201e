/*
 * Routes an included resource's character output into the including page's JspWriter by handing
 * out a single PrintWriter built over it. Byte output is allowed only after a JspWriterImpl has
 * pushed its buffered text out.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

class IncludedServletResponseWrapper extends HttpServletResponseWrapper {
    
    private JspWriter jspWriter;
    
    private PrintWriter printWriter;
    
    IncludedServletResponseWrapper(HttpServletResponse response,
                                   JspWriter jspWriter) throws IOException {
        super(response);
        this.jspWriter = jspWriter;
        this.printWriter = new PrintWriter(jspWriter);
    }
    
    public PrintWriter getWriter() throws IOException {
        return printWriter;
    }
    
    public ServletOutputStream getOutputStream() throws IOException {
        // Buffered text is flushed first so it comes before any bytes written to the underlying
        // response's stream; any other JspWriter type is refused.
        if(jspWriter instanceof JspWriterImpl){
            ((JspWriterImpl)jspWriter).flushBuffer();
            return super.getOutputStream();
        }else{
            throw new IllegalStateException("getWriter() already called.");
        }
    }
    
    void clearChainedBuffer() throws IOException {
        jspWriter.clear();
    }
    
    public void resetBuffer() {
        try { jspWriter.clearBuffer(); } catch (IOException e) {}
    }
    
}
