/*
 * Adapts one parsed HTTP exchange, held in an HttpProtocol, to the servlet request API. The
 * request line, headers and addresses are read straight from the protocol object, while the
 * container writes the context, servlet path, path info, servlet name, dispatcher type and any
 * dispatch URI as the request is routed and forwarded. Parameters, cookies, locales, the requested
 * session id and multipart parts are each parsed on first use and cached in fields for the rest of
 * the request. Sessions come from the virtual host's SessionManager: getServerSession binds one
 * ServerSession to the request and may add a session cookie to the response, and release() must
 * run at the end to hand it back. The asynchronous fields keep the startAsync state, and one
 * AsyncContextImpl is reused across repeated starts.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.MultipartConfig;
import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.server.VMOptions;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.session.ServerSession;
import com.fensalor.web.session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The servlet request over an HTTP request of the server: the request line and headers come
 * from the protocol; the container sets the context, the paths and the dispatch state as the
 * request travels through it.
 */
public class Request implements HttpServletRequest {
    /**
     * Cookie name used for the session id when the context has no SessionCookieConfig or its
     * config gives no name.
     */
    private static final String DEFAULT_SESSION_COOKIE = "JSESSIONID";
    /**
     * Path-parameter marker that parseSessionId searches for in the lower-cased client URI, so the
     * match ignores case.
     */
    private static final String SESSION_PARAM = ";jsessionid=";

    /**
     * The parsed exchange. Most getters read its public fields on each call rather than copying
     * them, so they show whatever the protocol layer holds at that moment.
     */
    protected HttpProtocol http;
    /**
     * Session bound by getServerSession and held until release() returns it to the manager.
     */
    protected ServerSession serverSession;

    // dispatch state
    private WebContainer context;
    /**
     * When non-null, it replaces the client URI, and getQueryString then returns queryString even
     * if that is null, instead of the client's query.
     */
    private String requestURI;
    private String queryString;
    /**
     * Kept non-null because setServletPath maps null to "" and absolutePath concatenates it
     * without a check.
     */
    private String servletPath = "";
    private String pathInfo;
    private String servletName;
    private DispatcherType dispatcherType = DispatcherType.REQUEST;

    /**
     * Each accessor locks this map's own monitor, so attribute calls from other threads, such as
     * async ones, do not corrupt it.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Created by params() on first use and bound to this request and the protocol's response.
     */
    private RequestParameters parameters;
    private String characterEncoding;
    private Cookie[] cookies;
    private List<Locale> locales;

    // session id
    private boolean sessionIdParsed;
    /**
     * Set once by parseSessionId. The value may still carry a route suffix after a dot, which
     * stripRoute removes before lookups.
     */
    private String requestedSessionId;
    private boolean sessionIdFromCookie;
    private boolean sessionIdFromURL;

    // security
    private Principal userPrincipal;
    private String authType;

    // body
    private boolean usingInputStream;
    private BufferedReader reader;
    private List<Part> parts;

    // asynchronous processing
    final AtomicBoolean asyncStarted = new AtomicBoolean();
    /**
     * Volatile so that a completion flagged on one thread is seen by a thread polling
     * isAsyncCompleted.
     */
    private volatile boolean asyncCompleted;
    private boolean asyncSupported = true;
    /**
     * Kept after an async cycle ends, so a later startAsync reinitialises this object instead of
     * creating a new one.
     */
    private AsyncContextImpl asyncContext;

    public Request(HttpProtocol http) {
        this.http = http;
    }

    /**
     * Returns the container request under the given one, which may be a wrapper.
     */
    public static Request getRealRequest(ServletRequest req) {
        // Peels off wrappers until it reaches a Request or an object that is not a wrapper. A
        // Request that is also a wrapper stops the loop.
        while (req instanceof ServletRequestWrapper && !(req instanceof Request))
            req = ((ServletRequestWrapper) req).getRequest();
        if (req instanceof Request)
            return (Request) req;
        // The chain ended in a request object of some other kind, so the request of the servlet
        // invocation on the current thread is used instead.
        ServletInvocation inv = (ServletInvocation) InvocationContext.currentInvocation();
        if (inv == null)
            throw new IllegalStateException("Illegal ServletRequest object.");
        return inv.getRequest();
    }

    public HttpProtocol getHttpProtocol() {
        return http;
    }

    //-------------------------------------------------------------------
    // Container state

    public WebContainer getContext() {
        return context;
    }

    public void setContext(WebContainer context) {
        this.context = context;
    }

    public void setServletPath(String servletPath) {
        // Maps null to "" so that getServletPath and absolutePath never see a null servlet path.
        this.servletPath = servletPath == null ? "" : servletPath;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    /**
     * Sets the URI and query that a dispatch targets.
     */
    public void setRequestURI(String rawPath, String query) {
        // From now on getRequestURI and getQueryString report these values. A null query here
        // makes getQueryString return null even when the client sent a query.
        this.requestURI = rawPath;
        this.queryString = query;
    }

    /**
     * The query string as the client sent it.
     */
    public String getClientQueryString() {
        // Reads the protocol directly, so the value does not change when setRequestURI sets a
        // dispatch query.
        return http.requestQuery;
    }

    public DispatcherType getDispatcherType() {
        return dispatcherType;
    }

    public void setDispatcherType(DispatcherType type) {
        this.dispatcherType = type;
    }

    private RequestParameters params() {
        // Created on the first parameter access, so requests that never read parameters do not
        // parse the query or the body.
        if (parameters == null)
            parameters = new RequestParameters(this, http.response);
        return parameters;
    }

    /**
     * A dispatch adds the parameters of its query; postDispatch takes them away again.
     */
    public void preDispatch(String query) {
        // Each call should be matched by postDispatch once the dispatch returns, so that the outer
        // request sees its own parameters again.
        params().preDispatch(query);
    }

    public void postDispatch() {
        params().postDispatch();
    }

    /**
     * Ends the request: the server session is given back to its manager.
     */
    public void release() {
        // Does nothing when no session is bound. Because the field is cleared afterwards, a second
        // call is also a no-op.
        if (serverSession != null) {
            try {
                SessionManager manager = getSessionManager();
                if (manager != null)
                    manager.releaseSession(serverSession);
            } catch (RuntimeException ex) {
                // lock already released
            }
            // Cleared even when releaseSession threw, so a later getServerSession looks the
            // session up again.
            serverSession = null;
        }
    }

    //-------------------------------------------------------------------
    // Request line and headers

    public String getMethod() {
        return http.requestMethod;
    }

    public String getProtocol() {
        return http.protocol;
    }

    public String getScheme() {
        return http.scheme;
    }

    public boolean isSecure() {
        return http.isSecure;
    }

    public String getRequestURI() {
        // The dispatch URI wins over the client URI once setRequestURI has been called.
        return requestURI != null ? requestURI : http.requestURI;
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        url.append(scheme).append("://").append(getServerName());
        if (port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)))
            url.append(':').append(port);
        url.append(getRequestURI());
        return url;
    }

    public String getQueryString() {
        // The choice follows requestURI rather than queryString, so the dispatch query and the
        // dispatch URI always travel together.
        return requestURI != null ? queryString : http.requestQuery;
    }

    public String getContextPath() {
        // Returns "" rather than null until a context has been set.
        return context != null ? context.getContextPath() : "";
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getPathTranslated() {
        // Returns null when there is no path info or no context. Otherwise the context maps the
        // path info to a file-system path.
        if (pathInfo == null || context == null)
            return null;
        return context.getRealPath(pathInfo);
    }

    public String getRealPath(String path) {
        return context != null ? context.getRealPath(path) : null;
    }

    public String getHeader(String name) {
        return http.requestHeaders.getHeader(name);
    }

    public Enumeration<String> getHeaders(String name) {
        return http.requestHeaders.getHeaders(name);
    }

    public Enumeration<String> getHeaderNames() {
        return http.requestHeaders.getHeaderNames();
    }

    public int getIntHeader(String name) {
        return http.requestHeaders.getIntHeader(name);
    }

    public long getDateHeader(String name) {
        // Returns -1 only when the header is absent. A header that is present but cannot be
        // parsed, which the protocol reports as -1, throws with the raw text as the message.
        String value = getHeader(name);
        if (value == null)
            return -1;
        long date = http.requestHeaders.getDateHeader(name);
        if (date == -1)
            throw new IllegalArgumentException(value);
        return date;
    }

    public String getServerName() {
        // A name taken from the request wins. Otherwise the local name of the connection is used.
        if (http.serverName != null)
            return http.serverName;
        return http.getLocalName();
    }

    public int getServerPort() {
        // -1 marks that the request gave no port, and the local port of the connection is used
        // instead.
        if (http.serverPort != -1)
            return http.serverPort;
        return http.getLocalPort();
    }

    public String getRemoteAddr() {
        return http.getRemoteAddr();
    }

    public String getRemoteHost() {
        return http.getRemoteHost();
    }

    public int getRemotePort() {
        return http.getRemotePort();
    }

    public String getLocalName() {
        return http.getLocalName();
    }

    public String getLocalAddr() {
        return http.getLocalAddr();
    }

    public int getLocalPort() {
        return http.getLocalPort();
    }

    //-------------------------------------------------------------------
    // Attributes

    public Object getAttribute(String name) {
        synchronized (attributes) {
            return attributes.get(name);
        }
    }

    public Enumeration<String> getAttributeNames() {
        synchronized (attributes) {
            // Returns a snapshot copy taken under the lock, so later changes to the attributes do
            // not affect the enumeration.
            return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
        }
    }

    public void setAttribute(String name, Object value) {
        if (name == null)
            throw new IllegalArgumentException("null attribute name");
        // A null value means removal, so a removal event fires instead of an added or replaced
        // event.
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old;
        // Listeners are called only after the lock is released, so they run without holding the
        // attribute monitor.
        synchronized (attributes) {
            old = attributes.put(name, value);
        }
        if (context != null && context.getEventBroadcaster() != null) {
            // The added event carries the new value, while the replaced event carries the old
            // value that was displaced.
            if (old == null)
                context.getEventBroadcaster().fireRequestAttributeAddedEvent(this, name, value);
            else
                context.getEventBroadcaster().fireRequestAttributeReplacedEvent(this, name, old);
        }
    }

    public void removeAttribute(String name) {
        Object old;
        synchronized (attributes) {
            old = attributes.remove(name);
        }
        // Removing a name that is not present fires no event.
        if (old != null && context != null && context.getEventBroadcaster() != null)
            context.getEventBroadcaster().fireRequestAttributeRemovedEvent(this, name, old);
    }

    //-------------------------------------------------------------------
    // Body and parameters

    public String getCharacterEncoding() {
        // An explicitly set encoding wins. The charset from the Content-Type header is used only
        // when VMOptions.dependOnHeader() allows it.
        if (characterEncoding != null)
            return characterEncoding;
        if (!VMOptions.dependOnHeader())
            return null;
        return charsetOf(getContentType());
    }

    /**
     * Extracts the charset value from a Content-Type. For example, text/html; Charset="UTF-8"; x=y
     * gives "UTF-8": the charset text is cut at the next ';', its quotes are removed, and an empty
     * result becomes null.
     */
    private static String charsetOf(String type) {
        if (type == null)
            return null;
        // The search is done on a lower-cased copy, but the substring is taken from the original,
        // so the charset keeps its original case.
        int i = type.toLowerCase().indexOf("charset=");
        if (i == -1)
            return null;
        String cs = type.substring(i + 8).trim();
        int semi = cs.indexOf(';');
        if (semi != -1)
            cs = cs.substring(0, semi).trim();
        if (cs.length() > 1 && cs.charAt(0) == '"' && cs.charAt(cs.length() - 1) == '"')
            cs = cs.substring(1, cs.length() - 1);
        return cs.length() == 0 ? null : cs;
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // Once getReader has built a reader, later calls are ignored without an error, because the
        // reader's decoding is already fixed.
        if (reader != null)
            return;
        // Null is accepted and clears any explicit encoding, so the header charset, if allowed,
        // applies again.
        if (env != null && !Charset.isSupported(env))
            throw new UnsupportedEncodingException(env);
        characterEncoding = env;
    }

    public int getContentLength() {
        return http.requestHeaders.getIntHeader("Content-Length");
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public ServletInputStream getInputStream() throws IOException {
        // The reader and the stream exclude each other. getInputStream itself may be called any
        // number of times.
        if (reader != null)
            throw new IllegalStateException("getReader() has already been called.");
        usingInputStream = true;
        return http.getHttpInputStream();
    }

    public BufferedReader getReader() throws IOException {
        if (usingInputStream)
            throw new IllegalStateException("getInputStream() has already been called.");
        if (reader == null) {
            // The encoding is fixed when the reader is first built, and falls back to ISO-8859-1
            // when neither an explicit encoding nor an allowed header charset is available.
            String enc = getCharacterEncoding();
            if (enc == null)
                enc = "ISO-8859-1";
            reader = new BufferedReader(new InputStreamReader(http.getHttpInputStream(), enc));
        }
        return reader;
    }

    public String getParameter(String name) {
        String[] values = params().getParameters().get(name);
        // Returns the first value, or null when the name is absent or has an empty value array.
        return values != null && values.length > 0 ? values[0] : null;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params().getParameters().keySet());
    }

    public String[] getParameterValues(String name) {
        return params().getParameters().get(name);
    }

    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(params().getParameters());
    }

    //-------------------------------------------------------------------
    // Locale

    public Locale getLocale() {
        List<Locale> l = parseLocales();
        // The JVM default locale stands in when Accept-Language is missing or yields no usable
        // entry.
        return l.isEmpty() ? Locale.getDefault() : l.get(0);
    }

    public Enumeration<Locale> getLocales() {
        List<Locale> l = parseLocales();
        if (l.isEmpty())
            return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
        return Collections.enumeration(l);
    }

    // Accept-Language, ordered by quality
    private List<Locale> parseLocales() {
        // Cached after the first parse, including an empty result, so the header is read only
        // once.
        if (locales != null)
            return locales;
        final List<Locale> list = new ArrayList<Locale>();
        final List<Double> quality = new ArrayList<Double>();
        Enumeration<String> e = getHeaders("Accept-Language");
        while (e != null && e.hasMoreElements()) {
            // A header such as "da, en-GB;q=0.8, *;q=0.5" splits into three entries. The '*' entry
            // is dropped, which leaves da at 1.0 and en-GB at 0.8.
            String[] entries = e.nextElement().split(",");
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i].trim();
                // An entry with no q parameter counts as 1.0. A q value that cannot be parsed
                // becomes 0, so the entry is dropped below.
                double q = 1.0;
                int semi = entry.indexOf(';');
                if (semi != -1) {
                    String param = entry.substring(semi + 1).trim();
                    entry = entry.substring(0, semi).trim();
                    if (param.startsWith("q=")) {
                        try {
                            q = Double.parseDouble(param.substring(2));
                        } catch (NumberFormatException ex) {
                            q = 0;
                        }
                    }
                }
                // Empty entries, the wildcard and entries with a non-positive quality add no
                // locale.
                if (entry.length() == 0 || entry.equals("*") || q <= 0)
                    continue;
                int dash = entry.indexOf('-');
                // Only the first dash splits the tag. "en-GB" becomes language en and country GB,
                // and any later subtags stay in the country part.
                Locale loc = dash == -1 ? new Locale(entry)
                    : new Locale(entry.substring(0, dash), entry.substring(dash + 1));
                int pos = 0;
                // Inserts after every entry of equal or higher quality, so ties keep header order.
                // For example, "en;q=0.5, fr, de;q=0.5" orders as fr, en, de.
                while (pos < quality.size() && quality.get(pos).doubleValue() >= q)
                    pos++;
                list.add(pos, loc);
                quality.add(pos, new Double(q));
            }
        }
        locales = list;
        return list;
    }

    //-------------------------------------------------------------------
    // Cookies and sessions

    public Cookie[] getCookies() {
        // Parsed once from every Cookie header. The resulting array, which may be empty, is cached
        // for the rest of the request.
        if (cookies == null) {
            List<Cookie> list = new ArrayList<Cookie>();
            Enumeration<String> e = getHeaders("Cookie");
            while (e != null && e.hasMoreElements())
                parseCookies(e.nextElement(), list);
            cookies = list.toArray(new Cookie[list.size()]);
        }
        // Returns null instead of an empty array, and otherwise a copy, so callers cannot change
        // the cached cookies.
        return cookies.length == 0 ? null : cookies.clone();
    }

    private static void parseCookies(String header, List<Cookie> list) {
        // Pairs are separated by either ';' or ','.
        String[] pairs = header.split("[;,]");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i].trim();
            int eq = pair.indexOf('=');
            // Skips pieces with no '=' or an empty name.
            if (eq <= 0)
                continue;
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            // Attributes that start with '$', such as $Version or $Path, are not cookies and are
            // skipped.
            if (name.startsWith("$"))
                continue;
            // A value wrapped in double quotes is stored without them.
            if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
                value = value.substring(1, value.length() - 1);
            try {
                // The Cookie constructor rejects some names with IllegalArgumentException. Such
                // pairs are dropped, and parsing continues with the next one.
                list.add(new Cookie(name, value));
            } catch (IllegalArgumentException ex) {
                // a name the servlet API refuses
            }
        }
    }

    private String getSessionCookieName() {
        if (context != null) {
            SessionCookieConfig cfg = context.getSessionCookieConfig();
            if (cfg != null && cfg.getName() != null)
                return cfg.getName();
        }
        return DEFAULT_SESSION_COOKIE;
    }

    // The requested session id: a ";jsessionid=" path parameter, else the session cookie.
    private void parseSessionId() {
        // Runs only once per request. Every session-id getter calls it first.
        if (sessionIdParsed)
            return;
        sessionIdParsed = true;
        // Reads the client URI rather than a dispatch URI, so forwards do not change the requested
        // id.
        String uri = http.requestURI;
        if (uri != null) {
            // For example, "/app/cart;jsessionid=ABC.n1;x=1" yields "ABC.n1", because the id stops
            // at the next ';'. An empty id is ignored.
            int i = uri.toLowerCase().indexOf(SESSION_PARAM);
            if (i != -1) {
                String id = uri.substring(i + SESSION_PARAM.length());
                int end = id.indexOf(';');
                if (end != -1)
                    id = id.substring(0, end);
                if (id.length() > 0) {
                    requestedSessionId = id;
                    sessionIdFromURL = true;
                }
            }
        }
        String name = getSessionCookieName();
        Cookie[] cs = getCookies();
        if (cs != null) {
            for (int i = 0; i < cs.length; i++) {
                // Only the first cookie whose name matches, ignoring case, and whose value is not
                // empty is considered. A URL id takes precedence, and sessionIdFromCookie is set
                // only when the cookie supplies the id or carries the same one as the URL.
                if (cs[i].getName().equalsIgnoreCase(name) && cs[i].getValue().length() > 0) {
                    if (requestedSessionId == null)
                        requestedSessionId = cs[i].getValue();
                    if (requestedSessionId.equals(cs[i].getValue()))
                        sessionIdFromCookie = true;
                    break;
                }
            }
        }
    }

    // The session id without the jvm route suffix.
    private static String stripRoute(String id) {
        // For example, "ABC.node1" becomes "ABC". An id without a dot is returned unchanged.
        if (id == null)
            return null;
        int dot = id.indexOf('.');
        return dot == -1 ? id : id.substring(0, dot);
    }

    public String getRequestedSessionId() {
        parseSessionId();
        return requestedSessionId;
    }

    public boolean isRequestedSessionIdFromCookie() {
        parseSessionId();
        return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        parseSessionId();
        return sessionIdFromURL;
    }

    /** @deprecated */
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        String id = stripRoute(getRequestedSessionId());
        if (id == null)
            return false;
        // The session already bound to this request is checked first, which avoids a manager
        // lookup when it is still valid.
        if (serverSession != null && serverSession.isValid() && id.equals(serverSession.getId()))
            return true;
        SessionManager manager = getSessionManager();
        return manager != null && manager.isSessionIdValid(id);
    }

    private SessionManager getSessionManager() {
        if (context == null || context.getVirtualHost() == null)
            return null;
        return context.getVirtualHost().getSessionManager();
    }

    /**
     * The server session of the request (shared by the contexts of a virtual host), found by
     * the requested id or, if create is true, made anew.
     */
    public ServerSession getServerSession(boolean create) {
        // A bound session that has become invalid is released before a new lookup, so the manager
        // gets it back.
        if (serverSession != null) {
            if (serverSession.isValid())
                return serverSession;
            release();
        }
        SessionManager manager = getSessionManager();
        if (manager == null)
            return null;
        String id = stripRoute(getRequestedSessionId());
        ServerSession ss = null;
        if (id != null)
            ss = manager.getSession(id);
        // A session the manager found but that is no longer valid is handed back and treated as
        // absent.
        if (ss != null && !ss.isValid()) {
            manager.releaseSession(ss);
            ss = null;
        }
        if (ss == null) {
            if (!create)
                return null;
            // A session cookie can no longer be sent once the response is committed, so creating a
            // session then fails.
            if (http.response != null && http.response.isCommitted())
                throw new IllegalStateException("Cannot create a session after the response has been committed");
            // The requested id is offered for reuse unless VMOptions disables repeated ids. The
            // manager may still return a different id.
            ss = manager.createSession(VMOptions.isDisabledRepeatedSessionID() ? null : id);
            // A cookie is sent when the id changed or when the client did not present it as a
            // cookie. For example, an id that arrived only in the URL gets a cookie the first
            // time.
            if (!ss.getId().equals(id) || !isRequestedSessionIdFromCookie())
                addSessionCookie(ss.getId());
        }
        serverSession = ss;
        // Tells the protocol layer which session id the response belongs to.
        http.responseSessionId = ss.getId();
        return ss;
    }

    private void addSessionCookie(String id) {
        if (VMOptions.isDisabledCookie().booleanValue())
            return;
        if (context != null) {
            // Sends no cookie when the context's effective tracking modes exclude COOKIE.
            java.util.Set<SessionTrackingMode> modes = context.getEffectiveSessionTrackingModes();
            if (modes != null && !modes.contains(SessionTrackingMode.COOKIE))
                return;
        }
        String route = VMOptions.getRouteName();
        // Appends the VM route unless the id already has a suffix. For example, "ABC" with route
        // "n1" becomes "ABC.n1", which stripRoute later removes again.
        if (route != null && id.indexOf('.') == -1)
            id = id + "." + route;
        Cookie cookie = new Cookie(getSessionCookieName(), id);
        String path = null;
        SessionCookieConfig cfg = context != null ? context.getSessionCookieConfig() : null;
        if (cfg != null) {
            path = cfg.getPath();
            if (cfg.getDomain() != null)
                cookie.setDomain(cfg.getDomain());
            if (cfg.getComment() != null)
                cookie.setComment(cfg.getComment());
            cookie.setHttpOnly(cfg.isHttpOnly());
            cookie.setSecure(cfg.isSecure());
            cookie.setMaxAge(cfg.getMaxAge());
        }
        // Without a configured path, the cookie is scoped to the context path, or to "/" for the
        // root context.
        if (path == null) {
            path = getContextPath();
            if (path == null || path.length() == 0)
                path = "/";
        }
        cookie.setPath(path);
        http.addResponseCookie(cookie);
    }

    public HttpSession getSession(boolean create) {
        // Without a context there is no session even when create is true.
        if (context == null)
            return null;
        ServerSession ss = getServerSession(create);
        if (ss == null)
            return null;
        // The ServerSession is shared across the virtual host, and each context gets its own
        // HttpSession from it.
        return ss.getContextSession(context, create);
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    //-------------------------------------------------------------------
    // Security

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public void setUserPrincipal(Principal principal) {
        this.userPrincipal = principal;
    }

    public String getRemoteUser() {
        return userPrincipal != null ? userPrincipal.getName() : null;
    }

    public boolean isUserInRole(String role) {
        // Returns false rather than failing when there is no user, role or context.
        if (userPrincipal == null || role == null || context == null)
            return false;
        return context.checkRoleRefPermission(servletName, role, userPrincipal);
    }

    private ServletInvocation currentInvocation() throws ServletException {
        ServletInvocation inv = (ServletInvocation) InvocationContext.currentInvocation();
        if (inv == null)
            throw new ServletException("No servlet invocation on this thread");
        return inv;
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        if (response.isCommitted())
            throw new IllegalStateException("The response has been committed");
        // Authentication is delegated to the servlet invocation running on this thread.
        // currentInvocation throws ServletException when there is none.
        return currentInvocation().requestAuthenticate(response);
    }

    public void login(String username, String password) throws ServletException {
        // A request that already has an auth type or a user cannot log in again.
        if (getAuthType() != null || getRemoteUser() != null)
            throw new ServletException("The user is already logged in");
        currentInvocation().requestLogin(username, password);
    }

    public void logout() throws ServletException {
        // The local principal and auth type are cleared only after the invocation's logout
        // succeeds. If it throws, they stay as they were.
        currentInvocation().requestLogout();
        userPrincipal = null;
        authType = null;
    }

    //-------------------------------------------------------------------
    // Dispatch

    public ServletContext getServletContext() {
        return context;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        if (context == null || path == null)
            return null;
        return context.getRequestDispatcher(absolutePath(path));
    }

    /**
     * A dispatcher of the given dispatch type.
     */
    public RequestDispatcher getRequestDispatcher(String path, int type) {
        if (context == null || path == null)
            return null;
        return context.getRequestDispatcher(absolutePath(path), type);
    }

    // A relative path is taken relative to the current servlet path and path info.
    private String absolutePath(String path) {
        // Paths starting with '/' are already context-relative and are returned unchanged.
        if (path.startsWith("/"))
            return path;
        // Inside an include, the included servlet's path from the include attributes is the base,
        // not this request's own paths.
        String current = (String) getAttribute("javax.servlet.include.servlet_path");
        String info;
        if (current != null) {
            info = (String) getAttribute("javax.servlet.include.path_info");
        } else {
            current = servletPath;
            info = pathInfo;
        }
        if (info != null)
            current = current + info;
        int slash = current.lastIndexOf('/');
        // The base is everything up to its last '/'. For example, servlet path "/shop/list" with
        // "item.jsp" gives "/shop/item.jsp", and an empty base gives "/item.jsp".
        return (slash == -1 ? "/" : current.substring(0, slash + 1)) + path;
    }

    //-------------------------------------------------------------------
    // Asynchronous processing

    public AsyncContext startAsync() {
        // The zero-argument form passes this request and the protocol's response, and flags that
        // no arguments were given.
        return startAsync(this, http.response, true);
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        return startAsync(request, response, false);
    }

    private AsyncContext startAsync(ServletRequest request, ServletResponse response, boolean zeroArg) {
        if (!isAsyncSupported())
            throw new IllegalStateException("The request does not support asynchronous operations");
        // A second start while the flag is set throws. Only setAsyncStarted(false) allows another
        // start.
        if (asyncStarted.get())
            throw new IllegalStateException("startAsync has already been called");
        // The first start builds the context. Later starts reinitialise it, send onStartAsync to
        // the current listeners and then clear them, so a listener hears of the new cycle only if
        // it adds itself again.
        if (asyncContext == null) {
            asyncContext = new AsyncContextImpl(request, response, zeroArg);
        } else {
            asyncContext.init(request, response, zeroArg);
            asyncContext.fireOnStartAsync();
            asyncContext.clearListeners();
        }
        // Set only after the context is ready, so getAsyncContext never returns a half-initialised
        // context.
        asyncStarted.set(true);
        return asyncContext;
    }

    public boolean isAsyncStarted() {
        return asyncStarted.get();
    }

    public void setAsyncStarted(boolean started) {
        asyncStarted.set(started);
    }

    public boolean isAsyncCompleted() {
        return asyncCompleted;
    }

    public void setAsyncCompleted(boolean completed) {
        asyncCompleted = completed;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void disableAsyncSupport() {
        asyncSupported = false;
    }

    public AsyncContext getAsyncContext() {
        // Throws unless an async cycle is active. Use getAsyncContextAnyway to read the context
        // without this check.
        if (!asyncStarted.get())
            throw new IllegalStateException("The request is not in asynchronous mode");
        return asyncContext;
    }

    /**
     * The asynchronous context, if one was ever started, or null.
     */
    public AsyncContext getAsyncContextAnyway() {
        return asyncContext;
    }

    //-------------------------------------------------------------------
    // Multipart

    public Collection<Part> getParts() throws IOException, ServletException {
        // Parses the body once. The list is stored only after a successful parse, so a failed
        // parse is attempted again on the next call.
        if (parts == null) {
            String type = getContentType();
            // The prefix check ignores case. Any other content type is refused before the body is
            // read.
            if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
                throw new ServletException("The request is not multipart/form-data");
            MultipartConfig config = getMultipartConfig();
            DiskFileItemFactory factory = new DiskFileItemFactory();
            File dir = null;
            if (config != null && config.getLocation() != null && config.getLocation().length() > 0)
                dir = new File(config.getLocation());
            // A missing or relative location is resolved against the context temp dir. For
            // example, "uploads" with temp dir "/tmp/ctx" gives "/tmp/ctx/uploads".
            if ((dir == null || !dir.isAbsolute()) && context != null && context.getTempDir() != null)
                dir = dir == null ? context.getTempDir() : new File(context.getTempDir(), dir.getPath());
            if (dir != null)
                factory.setRepository(dir);
            // Items above this many bytes are kept in files in the repository rather than in
            // memory.
            if (config != null && config.getFileSizeThreshold() != null)
                factory.setSizeThreshold(config.getFileSizeThreshold().intValue());
            ServletFileUpload upload = new ServletFileUpload(factory);
            // A limit of zero or less is not passed on, so the library's default, no limit,
            // applies.
            if (config != null && config.getMaxFileSize() != null && config.getMaxFileSize().longValue() > 0)
                upload.setFileSizeMax(config.getMaxFileSize().longValue());
            if (config != null && config.getMaxRequestSize() != null && config.getMaxRequestSize().longValue() > 0)
                upload.setSizeMax(config.getMaxRequestSize().longValue());
            // The request encoding also decodes part headers and is handed to every PartImpl.
            String enc = getCharacterEncoding();
            if (enc != null)
                upload.setHeaderEncoding(enc);
            List<Part> list = new ArrayList<Part>();
            try {
                // commons-fileupload reads the body through this request, so the input stream is
                // consumed by the parse.
                for (FileItem item : upload.parseRequest(this)) {
                    PartImpl part = new PartImpl(item, enc);
                    part.location = dir;
                    list.add(part);
                }
            } catch (FileUploadException ex) {
                // Size-limit failures become IllegalStateException, and every other parse failure
                // becomes a ServletException.
                if (ex instanceof FileUploadBase.SizeLimitExceededException
                    || ex instanceof FileUploadBase.FileSizeLimitExceededException)
                    throw new IllegalStateException(ex.getMessage(), ex);
                throw new ServletException(ex);
            }
            parts = list;
        }
        // Callers get a read-only view of the cached list.
        return Collections.unmodifiableList(parts);
    }

    public Part getPart(String name) throws IOException, ServletException {
        // Triggers parsing if needed and returns the first part whose field name matches, or null.
        for (Part p : getParts())
            if (p.getName().equals(name))
                return p;
        return null;
    }

    // the multipart-config of the servlet being invoked
    private MultipartConfig getMultipartConfig() {
        // Returns null when no servlet invocation runs on this thread or its model carries no
        // multipart config, which leaves the library defaults in force.
        ServletInvocation inv = (ServletInvocation) InvocationContext.currentInvocation();
        if (inv == null || !(inv.getComponent() instanceof WebComponent))
            return null;
        Object model = ((WebComponent<?>) inv.getComponent()).getModel();
        return model instanceof ServletModel ? ((ServletModel) model).getMultipartConfig() : null;
    }

    /**
     * A part of a multipart/form-data request, over a commons-fileupload item.
     */
    private static final class PartImpl implements Part {
        private final FileItem item;
        private final String encoding;
        /**
         * The upload directory that getParts resolved, used as the base for relative names in
         * write.
         */
        private File location;

        PartImpl(FileItem item, String encoding) {
            this.item = item;
            this.encoding = encoding;
        }

        public InputStream getInputStream() throws IOException {
            return item.getInputStream();
        }

        public String getContentType() {
            return item.getContentType();
        }

        public String getName() {
            return item.getFieldName();
        }

        public long getSize() {
            return item.getSize();
        }

        public void write(String fileName) throws IOException {
            try {
                File file = new File(fileName);
                // A relative name is placed under the upload directory. For example, "a.txt" with
                // location "/tmp/ctx/uploads" writes "/tmp/ctx/uploads/a.txt".
                if (!file.isAbsolute() && location != null)
                    file = new File(location, fileName);
                item.write(file);
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }

        public void delete() throws IOException {
            item.delete();
        }

        public String getHeader(String name) {
            // Returns null when the item carries no header set.
            return item.getHeaders() != null ? item.getHeaders().getHeader(name) : null;
        }

        public Collection<String> getHeaders(String name) {
            // Builds a new list on each call from the item's header iterator. It is empty when the
            // item has no headers.
            List<String> list = new ArrayList<String>();
            if (item.getHeaders() != null) {
                for (Iterator<String> it = item.getHeaders().getHeaders(name); it.hasNext();)
                    list.add(it.next());
            }
            return list;
        }

        public Collection<String> getHeaderNames() {
            List<String> list = new ArrayList<String>();
            if (item.getHeaders() != null) {
                for (Iterator<String> it = item.getHeaders().getHeaderNames(); it.hasNext();)
                    list.add(it.next());
            }
            return list;
        }
    }
}
