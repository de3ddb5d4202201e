/*
 * Checked exception that the JSP compiler's command-line driver uses to report fatal setup and
 * compilation failures.
 */
package com.fensalor.web.jsp.jspc;

/**
 * An exception occurs while compiling JSPs.
 */
public class JspcException extends Exception {
  public JspcException() {
	  super();
  }
  
  public JspcException(String msg) {
    super(msg);
  }
  
  public JspcException(Throwable cause) {
    super(cause);
  }
  
  public JspcException(String message, Throwable cause) {
	  super(message, cause);
  }
}
