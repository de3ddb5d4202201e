package com.fensalor.web.container;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpWriter;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response object associated with an HTTP servlet service request.
 */
public class Response
    implements HttpServletResponse
{
    public static final String TEXT_HTML = "text/html";
    public static final int DEFAULT_UNAVAILABLE_SECONDS = 60;

    protected HttpProtocol http;
    protected int includeDepth;

    private static final int NOTHING = 0;
    private static final int STREAM = 1;
    private static final int WRITER = 2;

    private int outputState = NOTHING;

    protected HttpOutputStream out;

    private HttpWriter writer;
    private PrintWriter pw;
    private long startTimeMillis = -1L;
    private AsyncResponseCompletionCallback completion;
    private boolean encodingFixed;

    private static final String UNKNOWN_STATUS = "Unknown Status";
    
    /**
     * Returns the underlying HTTP response related to the specified
     * <tt>ServletResponse</tt> (must be associated with the current
     * thread).
     */
    public static Response getRealResponse(ServletResponse resp) {
        // A wrapped response is resolved through the current thread's invocation, so this throws
        // when it is called outside a servlet invocation.
        if (resp instanceof Response)
            return (Response) resp;
        ServletInvocation inv = (ServletInvocation)
            InvocationContext.currentInvocation();
        if (inv == null)
            throw new IllegalStateException("Illegal ServletResponse object.");
        return inv.getResponse();
    }

    /**
     * Constructs a new <tt>Response</tt> instance.
     *
     * @param http the underlying HTTP response.
     */
    public Response(HttpProtocol http) {
        this.http = http;
        this.out = http.getHttpOutputStream();
    }

    /**
     * Retrieves the HTTP response structure associated with the
     * response.
     */
    public HttpProtocol getHttpProtocol() {
        return http;
    }

    //-------------------------------------------------------------------

    synchronized void incrIncludeDepth() {
        includeDepth++;
    }

    synchronized void decrIncludeDepth() {
        includeDepth--;
    }

    public int getIncludeDepth() {
        return includeDepth;
    }

    public boolean isIncluded() {
        return includeDepth > 0;
    }

    //-------------------------------------------------------------------

    public boolean canChangeHeaders() {
        // Included servlets and committed responses cannot change headers, and every header setter
        // silently ignores the call in that case.
        return !isIncluded() && !isCommitted();
    }

    public void setStatus(int sc) {
        if (canChangeHeaders())
            http.setResponseStatus(sc);
    }

    /**
     * @deprecated. This method is deprecated in servlet API.
     */
    public void setStatus(int sc, String message) {
        setStatus(sc);
    }

    public int getStatus() {
        return http.responseStatus;
    }

    public void setContentLength(int len) {
        if (canChangeHeaders())
            http.setResponseLength(len);
    }

    private static Logger log = Logger.getLogger("web.response");
    
    //set the content type. Exceptions are caught to prevent the connection from dying.
    public void setContentType(String type) {
    	if (canChangeHeaders()) {
    		// Capture the encoding before changing the type, because setting the type may replace
    		// or clear it.
    		String encoding = http.getResponseEncoding();
    		try {
    			http.setResponseType(type);
    		}
    		catch(Throwable t) {
    			log.error("Error content type: " + type, t);
    		}
    		String encoding2 = http.getResponseEncoding();
    		// Once a writer exists its encoder is fixed, so the earlier encoding is put back. A
    		// charset carried by the new type marks the encoding as fixed, which keeps setLocale
    		// from overriding it. Otherwise the previous encoding is restored.
    		if (outputState == WRITER) {
    			// cannot modify the output encoding
    			http.setResponseEncoding(encoding);    			
    		}
    		else if (encoding2 != null) {
    			// character encoding is bound by changing content type
    			encodingFixed = true;
    		}
    		else if (encoding != null) {
    			http.setResponseEncoding(encoding);
    		}
    	}
    }

    public String getContentType() {
        String type = http.getResponseType();
        if (type == null)
            return null;
        // When no encoding is set, the reported charset matches the ISO-8859-1 default of
        // getCharacterEncoding.
        if (http.getResponseEncoding() == null)
            type += ";charset=ISO-8859-1";
        return type;
    }

    /**
     * Set the encoding used to convert from characters to bytes the
     * following response error message returned to client.
     * <p>
     * According to servlet specification, if writer has already been
     * opened, or this response is not usable (for example, forwarded
     * to another servlet), the call is ignored (this seems incorrect
     * and the responsibility should be belong to the application
     * programmer).
     * 
     * @param charset the character set is used to convert from characters
     *                to bytes when sending response error message to client
     */
    public void setCharacterEncoding(String charset) {
        // While a writer is open the charset cannot change. A null charset un-fixes the encoding,
        // so setLocale may derive one again.
        if (canChangeHeaders() && outputState != WRITER) {
            http.setResponseEncoding(charset);
            encodingFixed = (charset != null);
        }
    }

    public String getCharacterEncoding() {
        String encoding = http.getResponseEncoding();
        return encoding == null ? "ISO-8859-1" : encoding;
    }

    public void setLocale(Locale loc) {
        if (canChangeHeaders()) {
            http.setResponseLocale(loc);
            // A charset is derived from the locale only when neither setCharacterEncoding nor a
            // content type has fixed one, and no writer has been opened.
            if (loc != null && !encodingFixed && outputState != WRITER) {
                WebContainer ctx = http.request.getContext();
                if (ctx != null) {
                    String charset = ctx.getCharsetFromLocale(loc);
                    http.setResponseEncoding(charset);
                } else {
                    // Without a web context, the JVM default file encoding is used.
                    http.setResponseEncoding(
                        System.getProperty("file.encoding"));
                }
            }
        }
    }

    public Locale getLocale() {
        return http.responseLocale != null ? http.responseLocale
                                           : Locale.getDefault();
    }

    /**
     * Retrieves the preferred locale to use in rendering the response.
     * The selected (set) locale is returned if there is one; otherwise the
     * locale matching the response charset, the request locale or
     * Locale.default is returned.
     */
    public java.util.Locale getPreferredLocale() {
        // Order of preference: the explicit locale, then the locale mapped from the response
        // charset, then the request locale, then the JVM default.
        if (http.responseLocale != null)
            return http.responseLocale;

        String charset = http.getResponseEncoding();
        if (charset != null) {
            WebContainer ctx = http.request.getContext();
            if (ctx != null) {
                java.util.Locale locale =
                    ctx.getWebModule().getLocaleFromCharset(charset);    
                if (locale != null)
                    return locale;
            }
        }

        java.util.Locale locale = http.request.getLocale();
        return locale != null ? locale : java.util.Locale.getDefault();
    }

    public boolean containsHeader(String name) {
        return http.responseHeaders.containsHeader(name);
    }

    public void setHeader(String name, String value) {
        if (canChangeHeaders()) {
	    if (checkSpecialHeader(name, value)) return;
            http.responseHeaders.setHeader(name, value);
	}
    }

    private boolean checkSpecialHeader(String name, String value) {
	// Content-Type goes through setContentType so that the encoding rules above still apply.
	if ("Content-Type".equalsIgnoreCase(name.trim())) {
	    setContentType(value);
	    return true;
	}
	// A Content-Length that is not numeric is stored as an ordinary header instead.
	if ("Content-Length".equalsIgnoreCase(name)) {
	    try {
	        setContentLength(Integer.parseInt(value));
	        return true;
	    } catch (NumberFormatException nfe) { return false; }
	}
	return false;
    }

    public void addHeader(String name, String value) {
        if (canChangeHeaders())
            http.responseHeaders.addHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        if (canChangeHeaders())
            http.responseHeaders.setIntHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        if (canChangeHeaders())
            http.responseHeaders.addIntHeader(name, value);
    }

    public void setDateHeader(String name, long value) {
        if (canChangeHeaders())
            http.responseHeaders.setDateHeader(name, value);
    }

    public void addDateHeader(String name, long value) {
        if (canChangeHeaders())
            http.responseHeaders.addDateHeader(name, value);
    }

    /**
     * Adds the specified cookie to the response.
     *
     * @param  cookie  the Cookie to return to the client
     *
     * @throws NullPointerException if the specified cookie is
     *                              <code>null</code>
     */
    public void addCookie(Cookie cookie) {
        if (cookie == null) throw new NullPointerException();
        http.addResponseCookie(cookie);
    }

    /**
     * Returns a ServletOutputStream suitable for writing binary data in the
     * response. The servlet controller does not encode the binary data.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        ServletInvocation inv = (ServletInvocation)
            InvocationContext.currentInvocation();
        // The output mode is tracked per invocation, so an included or forwarded servlet may pick
        // a stream or a writer independently of its caller. Only a conflict within the same
        // invocation throws.
        int output = inv != null ? inv.currentOutputState : outputState;
        if (output == WRITER)
            throw new IllegalStateException("getWriter() has already been " +
                                            "called.");
        // An outer invocation used the writer, so its buffered characters are flushed before bytes
        // are written directly, which keeps the output in order.
        if (outputState == WRITER && writer != null)
            writer.flushBuffer();
        outputState = STREAM;
        if (inv != null)
            inv.currentOutputState = STREAM;
        return out;
    }

    /**
     * Returns a PrintWriter suitable for writing character data in the
     * response.
     */
    public PrintWriter getWriter() throws IOException {
        ServletInvocation inv = (ServletInvocation)
            InvocationContext.currentInvocation();
        int output = inv != null ? inv.currentOutputState : outputState;
        if (output == STREAM)
            throw new IllegalStateException("getOutputStream() has already " +
                                            "been called.");
        if (writer == null) {
            writer = http.getHttpWriter();
            pw = new PrintWriter(writer);
        }
        outputState = WRITER;
        if (inv != null)
            inv.currentOutputState = WRITER;
        return pw;
    }

    /**
     * Save the caller's output mode and start the new invocation with no mode chosen. postInvoke
     * restores the saved mode.
     */
    void preInvoke(ServletInvocation inv) {
        inv.previousOutputState = outputState;
        inv.currentOutputState = NOTHING;
    }

    void postInvoke(ServletInvocation inv) throws IOException {
        // The inner invocation switched to the writer while the caller had chosen a stream, so the
        // writer's pending characters are flushed before the caller writes bytes again.
        if (inv.previousOutputState != outputState &&
            inv.previousOutputState != NOTHING &&
            outputState == WRITER)
            writer.flushBuffer();
        outputState = inv.previousOutputState;
    }

    /**
     * Check if OutputStream is used. If true, it is not be able to
     * switch to a writer.
     */
    public boolean isUsingOutputStream() {
        return outputState == STREAM;
    }

    /**
     * Check if Writer is used. If true, it is not able to switch to
     * an OutputStream.
     */
    public boolean isUsingWriter() {
        return outputState == WRITER;
    }

    /**
     * Check if response is committed.
     */
    public boolean isCommitted() {
        return out.isCommitted();
    }

    public boolean hasError() {
        return out.hasError();
    }

    public void setBufferSize(int size) {
        out.setBufferSize(size);
    }

    public int getBufferSize() {
        return out.getBufferSize();
    }

    /**
     * Forces any content in the buffer to be written to the client. A call to
     * this method automatically commits the response.
     */
    public void flushBuffer() throws IOException {
        // The writer is flushed first, so its characters reach the byte stream before that stream
        // is flushed.
        if (writer != null)
            writer.flushBuffer();
        out.flushBuffer();
    }

    /**
     * Close the buffered stream.
     */
    public void close() throws IOException {
        // The writer is closed before the stream is finished, so no characters are left buffered.
        if (writer != null)
            writer.close();
        out.finish();
    }

    public void resetBuffer() {
        if (isCommitted())
            throw new IllegalStateException(
                Resources._T("ERR_RESPONSE_COMMITTED"));
        if (writer != null)
            writer.reset();
        out.reset();
    }

    public void reset() {
        // Included servlets cannot reset status, headers or cookies.
        if (!isIncluded()) {
            // resetBuffer throws on a committed response before any status or header is cleared.
            resetBuffer();
            http.setResponseStatus(SC_OK);
            http.setResponseLength(-1);
            http.setResponseType(null);
            http.setResponseEncoding(null);
            encodingFixed = false;
            http.setResponseLocale(null);
            http.responseCookies = null;
            http.responseHeaders.clear();
        }
    }

    public void sendError(int sc) throws IOException {
        // With this VM option, a 403 is reported as 404.
        if (sc == SC_FORBIDDEN && VMOptions.isForbiddenToNotFound())
            sc = SC_NOT_FOUND;
        String detail;
        if (sc == SC_NOT_FOUND) {
            // escape URI, keeping the path separators
            String uri = URLEncoder.encode(http.requestURI, "UTF-8").replaceAll("%2F", "/");
            detail = Resources.getText("ERR_RESOURCE_NOT_FOUND",
                                       uri);
        } else
            detail = getLocalizedStatusDetail(sc);
        sendError(sc, detail);
    }

    public void sendError(int sc, String reason) throws IOException {
        // Once committed, the buffer cannot be discarded (resetBuffer throws), so what is pending
        // is flushed and the message is appended.
        if (isCommitted())
            flushBuffer();
        else
            resetBuffer();
        if (!sendErrorPage(sc, reason, null))
            sendMessage(sc, reason);
        // In async mode the response stays open so the async completion can finish it.
        if (!isAsync())
            close();
    }

    public void sendError(Throwable th) throws IOException {
        if (th == null) 
            throw new NullPointerException();
        if (isCommitted()) {
            if (VMOptions.strict()) {
                throw new IllegalStateException(
                    Resources._T("ERR_RESPONSE_COMMITTED"));
            } else
                flushBuffer();
        } else
            resetBuffer();

        int sc;
        String reason;
        if (th instanceof UnavailableException) {
            UnavailableException ue = (UnavailableException)th;
            // A permanently unavailable servlet is reported as 404, a temporary one as 503.
            if (ue.isPermanent())
                sc = SC_NOT_FOUND;
            else {
                sc = SC_SERVICE_UNAVAILABLE;
                int sec = ue.getUnavailableSeconds();
                // A non-positive or unknown duration sends Retry-After with the default of 60
                // seconds.
                if (sec <= 0)
                    sec = DEFAULT_UNAVAILABLE_SECONDS;
                setIntHeader("Retry-After", sec);
            }
            reason = ue.getMessage();
        } else {
            sc = SC_INTERNAL_SERVER_ERROR;
            reason = getLocalizedStatusDetail(sc);
        }

        if (sendErrorPage(sc, reason, th)) {
            close();
            return;
        }

        WebContainer ctx = http.request.getContext();
        String errorToClient = null;
        if (ctx != null)
            errorToClient = ctx.getInitParameter("sendErrorToClient");
        boolean errorToClientOption = false;
        // The stack trace is shown to the client only when the context init parameter
        // "sendErrorToClient" is "true", ignoring case.
        if (errorToClient != null)
            errorToClientOption = Boolean.valueOf(errorToClient).booleanValue();
        StringBuffer buf = new StringBuffer();
        buf.append(reason).append("<P>");
        if (errorToClientOption)
            buf.append(prettyStackTrace(th));
        sendMessage(sc, buf.toString());
        close();
    }

    /**
     * Format throwable as prettified stack trace in html format.
     */
    private String prettyStackTrace(Throwable th) {
        StringBuffer sb = new StringBuffer();
        sb.append("<PRE>\n");

        sb.append("<b>").append(encodeHTML(th.toString())).append("</b>\n");

        StackTraceElement[] ste = th.getStackTrace();
        for (int i=0; i<ste.length; i++)
            formatStackTraceElement(sb, ste[i]);

        Throwable cause = th.getCause();
        if (cause != null)
            prettyStackTrace(sb, cause, ste);

        sb.append("</PRE>\n");
        return sb.toString();
    }

    /**
     * Format throwable as prettified stack trace in html format where this 
     * throwable represents the cause of the already-printed parent throwable.
     */
    private void prettyStackTrace(StringBuffer sb, Throwable th,
                                  StackTraceElement[] parentSte) {
        StackTraceElement[] ste = th.getStackTrace();
        int i = ste.length - 1;
        int j = parentSte.length - 1;
        // Walk both traces from their outermost frame inward and stop at the first frame that
        // differs or when either trace runs out.
        while (i >= 0 && j >= 0) {
            if (!ste[i].equals(parentSte[j]))
                break;
            i--;
            j--;
        }
        int dup = ste.length - 1 - i;

        // Count the trailing frames this cause shares with the already printed parent trace. For
        // example, a cause with 10 frames whose last 5 match the parent ends with i = 4, so dup =
        // 10 - 1 - 4 = 5: frames 0..4 are printed, followed by "...5 more".
        sb.append("<b>Caused by: ").append(
            encodeHTML(th.toString())).append("</b>\n");

        for (i=0; i<=ste.length-1-dup; i++)
            formatStackTraceElement(sb, ste[i]);

        if (dup != 0)
            sb.append("\t ...").append(dup).append(" more\n");

        Throwable cause = th.getCause();
        if (cause != null)
            prettyStackTrace(sb, cause, ste);
    }

    private void formatStackTraceElement(
        StringBuffer sb, StackTraceElement ste)
    {
        String file = ste.getFileName();
        int line = ste.getLineNumber();
        sb.append("\tat ");
        sb.append(ste.getClassName()).append(".").append(ste.getMethodName());
        if (ste.isNativeMethod()) {
            sb.append("(Native Method)");
        } else if (file != null && line >= 0) {
            String fg = file.endsWith(".java") ? "blue" : "red";
            sb.append("(<FONT color=").append(fg).append(">");
            sb.append(file).append(":").append(line).append("</FONT>)");
        } else if (file != null) {
            sb.append("(").append(file).append(")");
        } else {
            sb.append("(Unknown Source)");
        }
        sb.append("\n");
    }
    
    private boolean sendErrorPage(int sc, String msg, Throwable th) throws IOException {
        Request req = http.request;
        WebContainer ctx = http.request.getContext();
        if (ctx == null)
            return false;    //not a webapp request
        
        String location = null;
        if (th != null)
            location = ctx.getErrorPageLocation(th);
        // An exception-specific error page takes precedence, and the status-code page is the
        // fallback.
        if(location == null || location.length() == 0)
            location = ctx.getErrorPageLocation(sc);
        
		if (location != null && location.length() != 0) {
		    // Error attributes already on the request mean an error page is already being served.
		    // Returning false here prevents dispatching to an error page again and falls back to
		    // the plain message.
		    if (req.getAttribute("javax.servlet.error.status_code") != null ||
		    	req.getAttribute("javax.servlet.error.exception") != null) {
		        // don't allow error-state here
		        return false;
		    }
		
		    if (th != null) {
		        req.setAttribute("javax.servlet.error.status_code", new Integer(sc));
		        req.setAttribute("javax.servlet.error.message", th.getMessage());
		        req.setAttribute("javax.servlet.error.exception", th);
		        req.setAttribute("javax.servlet.error.exception_type", th.getClass());
		    } else {
		        req.setAttribute("javax.servlet.error.status_code", new Integer(sc));
		        req.setAttribute("javax.servlet.error.message", msg);
		    }
			req.setAttribute("javax.servlet.error.request_uri", Utils.urlDecode(req.getRequestURI()));
			req.setAttribute("javax.servlet.error.servlet_name", req.getServletName());
		
			try {
				setStatus(sc);
			    RequestDispatcher rd = ctx.getRequestDispatcher(location, FilterMapping.ERROR);
			    // A committed response can no longer be forwarded, so the error page is included
			    // into what has already been sent.
			    if(isCommitted())
		            rd.include(req, this);
			    else
				    rd.forward(req, this);
				return true;
			} catch (ServletException se) {
			    log.error("Error page failed: " + location, se);
			    if (!isCommitted())
			        resetBuffer();
			    return false;
			}
		}
		return false;
    }

    /**
     * Sends an HTTP redirect to a URI by modifying the Location header.
     * The absolute URI is calculated by the container through the file 
     * system operations.
     */
    public void sendRedirect(String uri) throws IOException {
    	// This throws if the response is already committed, before any Location header is set.
    	resetBuffer();
        // The response encoding is preferred, then the request encoding, then ISO-8859-1, and that
        // charset is used to percent-encode the Location URL.
        String charset =
        	http.getResponseEncoding() == null ?
        		http.request.getCharacterEncoding() : http.getResponseEncoding();
		String locationUrl = makeAbsoluteURI(uri, 
				charset == null ? "ISO-8859-1" : charset);
        setHeader("Location", locationUrl);
        sendMessage(SC_MOVED_TEMPORARILY,
                    Resources.getText("MSG_SEND_REDIRECT_RESPONSE",
                                      encodeHTML(locationUrl)));
        close();
    }

    /**
     * @return <b>uri</b> if it is an absolute URI, an absolute URI corresponding to 
     * this relative <b>uri</b> against current request url; non-ASCII bytes are
     * percent-encoded.
     */
    public String makeAbsoluteURI(String uri, String charset) {
    	if(charset == null || charset.trim().length() == 0)
    		charset = "utf-8";
    	if(!FileUtil.isAbsoluteURI(uri)) {
    		String scheme = http.scheme;
            String host = http.serverName;
            int port = http.serverPort;
            String path = "";
            String curPath;
            if (http.request.getAttribute("javax.servlet.forward.request_uri") != null)
                curPath =
                    (String) http.request.getAttribute("javax.servlet.forward.request_uri");
            else
                curPath = http.requestURI;
            
            //Absolute http namespace path
            if(!uri.startsWith("/")) 
            	uri = curPath.substring(0, curPath.lastIndexOf('/')+1) + uri;    
            			
    		// The query is split off before normalizing so that only the path is normalized, then
    		// it is appended again unchanged.
    		int i = uri.indexOf("?");
    		String st = "";
    		if(i != -1) {    //drop query url, 
    			st = uri.substring(i);
    			uri = uri.substring(0, i);
    		}
            String uri2 = FileUtil.normalize(uri) + st;            
            StringBuffer buf = new StringBuffer();
            buf.append(scheme).append("://").append(host);

            if (scheme.equals("http") && port != 80 ||
                    scheme.equals("https") && port != 443)
                    buf.append(':').append(port);
            buf.append(uri2);
    		uri = buf.toString();    		
    	}  
    	try {
    		//url-encode
            byte[] bs = uri.getBytes(charset);        	              
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bs.length; i++) {
                byte b = bs[i];
                // The byte is signed, so every byte of a non-ASCII character is negative and gets
                // escaped, as are control bytes below 0x20. For example, byte 0xC3 is -61, giving
                // hi = 0xC and lo = 3, which writes "%c3".
                if (b >= 0x20 && b <= 0x7f)
                    sb.append((char) b);
                else {
                	// escape byte as %xx
                	int hi = (b >> 4) & 0xF;
                	int lo = b & 0xF;
                	sb.append('%');
                	sb.append((char) (hi < 10 ? '0' + hi : 'a' + hi - 10));
                	sb.append((char) (lo < 10 ? '0' + lo : 'a' + lo - 10));
                }
            }
            uri = sb.toString();
		} catch (Exception e) {
		}    		
        return uri;    	
    }
    
    /**
     * Method overload for {@link #makeAbsoluteURI(String,String)} with the charset
     * set as utf-8.
     */
    public String makeAbsoluteURI(String uri) {
    	return makeAbsoluteURI(uri, "utf-8");
    }
    
    private void sendMessage(int sc, String detail) throws IOException {
        String phrase = getLocalizedStatusPhrase(sc);
        String message;
        // After commit the status line is already sent, so the partial template omits the status
        // code, and headers are left untouched.
        if (!isCommitted())
            message = Resources.getText("HTML_RESPONSE_ERROR",
                                        sc, phrase, detail,
                                        HttpServer.SERVER_NAME);
        else
            message = Resources.getText("HTML_PARTIAL_RESPONSE_ERROR", 
                                        phrase, detail,
                                        HttpServer.SERVER_NAME);

        // The locale is set before the charset is read, so that the bytes, the Content-Length and
        // the declared charset all agree.
        if (!isCommitted() && http.getResponseEncoding() == null)
            setLocale(getPreferredLocale());
        String charset = getCharacterEncoding();
        byte[] content = message.getBytes(charset);
        if (!isCommitted()) {
            setStatus(sc);
            setContentType(TEXT_HTML);
            // Content-Length is the byte count in the chosen charset, not the character count.
            setContentLength(content.length);
        }
        
        out.write(content);
    }

    private static String encodeHTML(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 100);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes the URI such that the session ID is inserted if it is not from a cookie.
     * However, a URI can be forced a session id even though it is originated from a cookie.
     * 
     * @param url  a url to be encoded
     * 
     * @return the URI, encoded
     */
    public String encodeURL(String url) {
    	if (VMOptions.isForcedEncodeURL() || !http.request.isRequestedSessionIdFromCookie()) {
            if (http.responseSessionId == null) //no session id yet
                return url;
    		return encodeURL(url, http.responseSessionId);
    	}
        return url;
    }
    
    private String makeSimpleAbsoluteURI(String url) {
    	if(!FileUtil.isAbsoluteURI(url)) {
            try {
            	URI uri = null;
                if (http.request.getAttribute("javax.servlet.forward.request_uri")!=null)
                	// prefer forward uri
                	uri = new URI(HttpProtocol.escapeURI((String)http.request.getAttribute("javax.servlet.forward.request_uri")));
                else // request URL
                	uri = new URI(http.request.getRequestURL().toString());
                String path = uri.getRawPath();
                if (!url.startsWith("/"))
    				url = path.substring(0, path.lastIndexOf('/')+1) + url;
                url =  FileUtil.normalize(url);      
            } catch (URISyntaxException e) {
            	throw new IllegalArgumentException("Invalid URI: " + url);
            }
    	}    	
    	return url;
    }

    /**
     * Encode a redirect url as uri specified and then do session id
     * encoding if it is necessary as same as {@link #encodeURL(String)}.
     */
    public String encodeRedirectURL(String url) {
        url = makeSimpleAbsoluteURI(url);
    	// The session id is added only when it is forced or the session id did not come from a
    	// cookie.
    	if (VMOptions.isForcedEncodeURL() || !http.request.isRequestedSessionIdFromCookie()) {
            if (http.responseSessionId == null) //no session id yet
                return url;
            try {
                URI uri = new URI(HttpProtocol.escapeURI(url));
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                // The session id is added only for URLs that point back to this server's scheme,
                // host and port. A missing port is taken as this server's port when there is no
                // scheme, 80 for http, and 443 for https.
                if (scheme != null && !scheme.equals(http.scheme))
                    // cross web containers
                    return url;
                if (host != null && !host.equals(http.serverName))
                    return url;
                if (port == -1) {
                    if (scheme == null)
                        port = http.serverPort;
                    else if (scheme.equals("http"))
                        port = 80;
                    else if (scheme.equals("https"))
                        port = 443;
                }
                if (port != http.serverPort)
                    return url;
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid URL: " + url);
            }
    		return encodeURL(url, http.responseSessionId);
    	}
    	return url;
    }

    private String encodeURL(String url, String sessionId) {
        int i = url.indexOf('#');
        int j = url.indexOf('?');
        // A URL that starts with '#' or '?' has no path to attach the id to, so it is returned
        // unchanged.
        if (i == 0|| j == 0)
            return url;
        // The id goes before the first '#' or '?', or at the end if neither is present. For
        // example, "a.jsp?x=1#f" gives k = 5 and becomes "a.jsp;jsessionid=ID?x=1#f".
        int k;
        if( (i > 0) &&
                ((j == -1) || (i<j)) )
            k = i;
        else if( (j > 0) &&
                ((i == -1) || (j<i)) )
            k = j;
        else
            k = url.length();
        String routeName = VMOptions.getRouteName();
        // The route name is appended only when the id has no '.', so an id that already carries a
        // suffix is not extended twice, e.g. "ID" becomes "ID.route".
        if (routeName != null)
            if (sessionId.indexOf(".") == -1)
                sessionId = sessionId + "." + routeName;
        StringBuffer sb = new StringBuffer(url);
        sb.insert(k, ";jsessionid=");
        // This assumes SESSIONID_PREFIX_LENGTH equals the length of ";jsessionid=", so the id
        // lands right after the '='.
        sb.insert(k + HttpProtocol.SESSIONID_PREFIX_LENGTH, sessionId);
        return sb.toString();
    }

    /**
     * @deprecated replaced by encodeURL
     *
     * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
     */
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * @deprecated replaced by encodeRedirectURL
     *
     * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
     */
    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    private String getLocalizedStatusPhrase(int sc) {
        String status;
        try {
            status = Resources.getText("HTTP_PHRASE_" + sc);
        } catch (MissingResourceException mre) {
            status = UNKNOWN_STATUS;
        }
        return status;
    }

    private String getLocalizedStatusDetail(int sc) {
        String status;
        try {
            status = Resources.getText("HTTP_DETAIL_" + sc);
        } catch (MissingResourceException mre) {
            status = UNKNOWN_STATUS;
        }
        return status;
    }

    /**
     * Gets the value of the response header with the given name. If a header
     * with the given name exists and contains multiple values, the value that
     * was added to the response first is returned.
     */
    public String getHeader(String name) {
        return http.responseHeaders.getHeader(name);
    }
    
    /**
     * Gets the values of the response header with the given name.
     */
    public java.util.Collection<String> getHeaders(String name) {
        // A LinkedHashSet keeps insertion order but drops repeated values of the same header.
        Collection<String> headers = new LinkedHashSet<String>();
        Enumeration<String> e = http.responseHeaders.getHeaders(name);
        while (e.hasMoreElements()) 
            headers.add(e.nextElement());
        return headers;
    }
    
    /**
     * Returns a list of the response headers names.
     */
    public java.util.Collection<String> getHeaderNames() {
        Collection<String> headerNames = new LinkedHashSet<String>();
        Enumeration<String> e = http.responseHeaders.getHeaderNames();
        while (e.hasMoreElements()) 
            headerNames.add(e.nextElement());
        return headerNames;
    }

    void setAsync(boolean async) {
        http.getConnection().setAsync(async);
    }

    public boolean isAsync() {
        return http.getConnection().isAsync();
    }

    /**
     * async response completion. Closes the response through the completion
     * callback, if any, and records the response time.
     * 
     * @throws IOException
     */
    public void asyncCompleted() throws IOException {
        //close the response and flush out the buffer
    	if(completion!=null) {
    		completion.closeResponse();
    	}
        // The elapsed time is measured from the value given to setStartTimeMillis.
        long now = System.currentTimeMillis();
        http.setResponseTime(now - startTimeMillis);
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setAsyncResponseCompletionCallback(AsyncResponseCompletionCallback completion) {
    	this.completion = completion;
    }
}
