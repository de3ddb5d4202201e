/*
 * Holds the web components of the jobs WAR and the Open, Closed and Guard classes that the guard
 * WAR uses. Each component answers in plain text that the tests compare exactly. Listeners stores
 * the ctx marker and a request counter in the context at startup, and Initializer stores sci. Echo
 * reports all three, so one answer shows that the listener, the counter and the initializer all
 * ran. The other servlets each exercise one container feature: sessions, dispatching, error pages,
 * async cycles, redirect encoding, multipart parts, the JNDI environment, authentication and
 * declared or registered security.
 */
package com.fensalor.web.container;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.HttpConstraintElement;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * The servlets, filter, listeners and initializer of the WAR that WebContainerJobsTest deploys.
 */
public class JobServlets {

    /** Parameters, header and cookie in the answer, and a cookie set. */
    public static class Echo extends HttpServlet {
        /**
         * Overriding service lets every HTTP method reach Echo, including the test's POST.
         * setCharacterEncoding only affects parameters read after it, so it must come first.
         * Otherwise the UTF-8 percent escapes of a and b could decode with another charset.
         */
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            req.setCharacterEncoding("UTF-8");
            resp.setContentType("text/plain;charset=UTF-8");
            resp.addCookie(new Cookie("set", "1"));
            String cookie = null;
            // getCookies returns null when the request carries no cookies. If several cookies are
            // named c, the last one wins.
            if (req.getCookies() != null)
                for (Cookie c : req.getCookies())
                    if (c.getName().equals("c"))
                        cookie = c.getValue();
            ServletContext ctx = getServletContext();
            PrintWriter out = resp.getWriter();
            // The cast assumes Listeners has run, because the attribute only exists after
            // contextInitialized. requests reads true once requestInitialized has counted at least
            // this request.
            out.print("a=" + req.getParameter("a") + " b=" + req.getParameter("b") + " h=" + req.getHeader("X-Test")
                + " c=" + cookie + " sci=" + ctx.getAttribute("sci") + " ctx=" + ctx.getAttribute("ctx")
                + " requests=" + (((AtomicInteger) ctx.getAttribute("requests")).get() > 0));
        }
    }

    /** The env-entry of the web.xml through java:comp/env. */
    public static class Env extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain;charset=UTF-8");
            try {
                // A no-argument InitialContext is expected to resolve java:comp/env for the
                // calling servlet. A lookup failure is printed rather than thrown, so the test
                // sees its text instead of a bare 500.
                Object v = new javax.naming.InitialContext().lookup("java:comp/env/greeting");
                resp.getWriter().print("greeting=" + v);
            } catch (javax.naming.NamingException ex) {
                resp.getWriter().print("failed: " + ex);
            }
        }
    }

    /** A filter mapped to the echo servlet adds a header. */
    public static class Mark implements Filter {
        public void init(FilterConfig config) {
        }

        /**
         * The header is set before the chain runs, because once the servlet writes and commits the
         * response, headers can no longer be added.
         */
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            ((HttpServletResponse) resp).setHeader("X-Filtered", "yes");
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /** Context and request events. */
    public static class Listeners implements ServletContextListener, ServletRequestListener {
        /**
         * Creates the counter before any request arrives. It is an AtomicInteger because requests
         * on different threads increment the same instance.
         */
        public void contextInitialized(ServletContextEvent e) {
            e.getServletContext().setAttribute("ctx", "initialized");
            e.getServletContext().setAttribute("requests", new AtomicInteger());
        }

        public void contextDestroyed(ServletContextEvent e) {
        }

        public void requestInitialized(ServletRequestEvent e) {
            ((AtomicInteger) e.getServletContext().getAttribute("requests")).incrementAndGet();
        }

        public void requestDestroyed(ServletRequestEvent e) {
        }
    }

    /** Named only by META-INF/services of a jar in WEB-INF/lib. */
    public static class Initializer implements ServletContainerInitializer {
        /**
         * Runs at startup only because the services entry in the jar names it. The classes
         * argument is not used.
         */
        public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
            ctx.setAttribute("sci", "ran");
        }
    }

    /** Set, read, invalidate and time out a session attribute. */
    public static class Sessions extends HttpServlet {
        /**
         * Works in three modes chosen by parameter. set creates a session, stores v and, if
         * timeout is given, a maximum idle time in seconds, then prints the encoded request URI.
         * invalidate ends the session, creating one first if none exists. Any other request reads
         * v without creating a session, so a missing or expired session prints v=null.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            PrintWriter out = resp.getWriter();
            if (req.getParameter("set") != null) {
                HttpSession s = req.getSession(true);
                s.setAttribute("v", req.getParameter("set"));
                if (req.getParameter("timeout") != null)
                    s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("timeout")));
                // For a session just created, the test expects the encoded URI to carry the id as
                // a ;jsessionid= path parameter. It then uses that URL without a cookie.
                out.print("url=" + resp.encodeURL(req.getRequestURI()));
            } else if (req.getParameter("invalidate") != null) {
                req.getSession(true).invalidate();
                out.print("invalidated");
            } else {
                HttpSession s = req.getSession(false);
                out.print("v=" + (s == null ? null : s.getAttribute("v")));
            }
        }
    }

    /** Forward, include and named dispatch to Target. */
    public static class Dispatch extends HttpServlet {
        /**
         * forward and include go by path and add their own x. Any other value of how forwards by
         * servlet name, which keeps the original path and query, so Target prints x=null and path
         * /dispatch.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            String how = req.getParameter("how");
            resp.setContentType("text/plain");
            if ("forward".equals(how)) {
                // A forward replaces the path and the query, so Target sees x=1 and the servlet
                // path /target.
                req.getRequestDispatcher("/target?x=1").forward(req, resp);
            } else if ("include".equals(how)) {
                resp.getWriter().print("before ");
                // Inside an include, getServletPath still reports /dispatch, while the included
                // query adds x=2. The writes before and after surround Target's output.
                req.getRequestDispatcher("/target?x=2").include(req, resp);
                resp.getWriter().print(" after");
            } else {
                // The name target is the servlet-name that web.xml gives Target.
                getServletContext().getNamedDispatcher("target").forward(req, resp);
            }
        }
    }

    /**
     * Prints the parameter x and the servlet path, which lets Dispatch's three modes be told
     * apart.
     */
    public static class Target extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("target x=" + req.getParameter("x") + " path=" + req.getServletPath());
        }
    }

    /** An exception that the error page of its type answers. */
    public static class Throw extends HttpServlet {
        /**
         * The exception leaves the servlet uncaught, so the error-page mapping for its type
         * chooses the answer.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Mapped as the error page for IllegalStateException. The container passes the thrown
     * exception in the standard request attribute javax.servlet.error.exception.
     */
    public static class Error extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Throwable t = (Throwable) req.getAttribute("javax.servlet.error.exception");
            resp.getWriter().print("error page: " + (t == null ? null : t.getMessage()));
        }
    }

    /** Answered from another thread. */
    public static class Async extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // startAsync keeps the response open after doGet returns. The thread writes after a
            // 200 ms pause, so the answer cannot come from the request thread. complete is called
            // whether or not the write failed, so the request always ends.
            final AsyncContext ac = req.startAsync();
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                        ac.getResponse().setContentType("text/plain");
                        ac.getResponse().getWriter().print("async done");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ac.complete();
                }
            }.start();
        }
    }

    /** Dispatched once, then dispatches again while no async cycle is started: refused, and the request still ends. */
    public static class Redispatch extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The first pass arrives as a REQUEST dispatch, starts an async cycle and dispatches
            // back to this servlet. The second pass comes as an ASYNC dispatch, so it finds the
            // AsyncContext through the request attribute, since it starts no cycle of its own.
            if (req.getDispatcherType() == DispatcherType.REQUEST) {
                AsyncContext ac = req.startAsync();
                req.setAttribute("ac", ac);
                ac.dispatch("/redispatch");
                return;
            }
            // No startAsync is called in this dispatch, and the test expects this second dispatch
            // to throw IllegalStateException and the answer to read refused.
            try {
                ((AsyncContext) req.getAttribute("ac")).dispatch("/target");
                resp.getWriter().print("dispatched again");
            } catch (IllegalStateException e) {
                resp.getWriter().print("refused");
            }
        }
    }

    /** The redirect URL of a relative path, with the session id when the session is not kept by a cookie. */
    public static class Redirect extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Creating a session gives encodeRedirectURL an id to append. The test expects next
            // resolved against the request path, with the id added.
            req.getSession(true);
            resp.getWriter().print(resp.encodeRedirectURL("next"));
        }
    }

    /** The parts of a multipart request. */
    public static class Upload extends HttpServlet {
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            resp.setContentType("text/plain");
            PrintWriter out = resp.getWriter();
            // getParts works here because web.xml gives this servlet a multipart-config. Casting
            // each byte to char keeps ASCII content as it is, which is all the test sends.
            for (Part p : req.getParts()) {
                InputStream in = p.getInputStream();
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) != -1;)
                    sb.append((char) c);
                in.close();
                out.print(p.getName() + "=" + sb + ";");
            }
        }
    }

    /** The user, how they logged in, and their roles by the role mapping. */
    public static class Who extends HttpServlet {
        /**
         * The secure WARs link the role reference boss to manager, so boss and manager are
         * expected to answer alike. other is a declared role that the test users are not given.
         */
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/plain");
            resp.getWriter().print("user=" + req.getRemoteUser() + " type=" + req.getAuthType() + " boss="
                + req.isUserInRole("boss") + " manager=" + req.isUserInRole("manager") + " other=" + req.isUserInRole("other"));
        }
    }

    /** Open to all. */
    public static class Open extends HttpServlet {
        /**
         * Closed inherits this answer but is denied by its annotation. Guard registers this same
         * class at /guarded and denies it in code.
         */
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("open");
        }
    }

    /** Closed to all by its annotation. */
    @ServletSecurity(@HttpConstraint(ServletSecurity.EmptyRoleSemantic.DENY))
    public static class Closed extends Open {
    }

    /** Adds Open at /guarded, closed to all by setServletSecurity. */
    public static class Guard implements ServletContainerInitializer {
        public void onStartup(Set<Class<?>> classes, ServletContext ctx) {
            // A ServletContainerInitializer may add servlets while the context starts.
            // setServletSecurity then denies every method at /guarded, just as the annotation on
            // Closed does.
            ServletRegistration.Dynamic r = ctx.addServlet("guarded", Open.class);
            r.addMapping("/guarded");
            r.setServletSecurity(new ServletSecurityElement(new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
        }
    }
}
