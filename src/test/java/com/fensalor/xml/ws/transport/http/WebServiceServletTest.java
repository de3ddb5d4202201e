package com.fensalor.xml.ws.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.fensalor.xml.ws.server.Greeter;
import com.fensalor.xml.ws.server.WebServiceEndpoint;

/**
 * The servlet a web module gets for an endpoint, driven with requests of a module whose context
 * path is /app, as the web container hands them over.
 */
public class WebServiceServletTest {

    @Test
    public void servesWsdlAndSoapOfTheRegisteredEndpoint() throws Exception {
        WebServiceEndpoint.register(new WebServiceEndpoint("app!Greeter", Greeter.class,
            "/GreeterService", null, null));
        WebServiceServlet servlet = new WebServiceServlet();
        ServletContext context = proxy(ServletContext.class, new HashMap<String, Object>());
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("getInitParameter", "app!Greeter");
        config.put("getServletContext", context);
        servlet.init(proxy(ServletConfig.class, config));
        try {
            Response r = call(servlet, "GET", "wsdl", null);
            assertEquals(200, r.status);
            assertTrue(r.body, r.body.contains(
                "<soap:address location=\"http://localhost:80/app/GreeterService\""));

            r = call(servlet, "POST", null,
                "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<t:greet xmlns:t=\"urn:fensalor:test\"><arg0>Bob</arg0></t:greet>"
                + "</S:Body></S:Envelope>");
            assertEquals(200, r.status);
            assertTrue(r.body, r.body.contains("<return>Hello Bob from alice</return>"));
        } finally {
            servlet.destroy();
        }
    }

    static class Response {
        int status = 200;
        String body;
    }

    private static Response call(WebServiceServlet servlet, String method, String query, String body)
        throws Exception {
        final Response r = new Response();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayInputStream in = new ByteArrayInputStream(
            body == null ? new byte[0] : body.getBytes("UTF-8"));
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("getMethod", method);
        req.put("getQueryString", query);
        req.put("getScheme", "http");
        req.put("getProtocol", "HTTP/1.1");
        req.put("getServerName", "localhost");
        req.put("getServerPort", 80);
        req.put("getContextPath", "/app");
        req.put("getServletPath", "/GreeterService");
        req.put("getRequestURI", "/app/GreeterService");
        req.put("getRequestURL", new StringBuffer("http://localhost:80/app/GreeterService"));
        req.put("getContentType", body == null ? null : "text/xml; charset=utf-8");
        req.put("getHeaderNames", Collections.enumeration(body == null
            ? Collections.<String>emptyList() : Collections.singletonList("Content-Type")));
        req.put("getHeader", null);
        req.put("getHeaders", Collections.enumeration(Collections.singletonList("text/xml; charset=utf-8")));
        req.put("getUserPrincipal", new Principal() {
            public String getName() {
                return "alice";
            }
        });
        req.put("getInputStream", new ServletInputStream() {
            public int read() {
                return in.read();
            }
        });
        Map<String, Object> resp = new HashMap<String, Object>();
        resp.put("getOutputStream", new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }
        });
        HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(
            WebServiceServletTest.class.getClassLoader(), new Class[] {HttpServletResponse.class},
            new Handler(resp) {
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("setStatus"))
                        r.status = (Integer)a[0];
                    return super.invoke(p, m, a);
                }
            });
        servlet.service(proxy(HttpServletRequest.class, req), response);
        r.body = out.toString("UTF-8");
        return r;
    }

    static class Handler implements InvocationHandler {
        private final Map<String, Object> values;

        Handler(Map<String, Object> values) {
            this.values = values;
        }

        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            Object v = values.get(m.getName());
            if (v != null || values.containsKey(m.getName()))
                return v;
            Class<?> t = m.getReturnType();
            if (t == boolean.class)
                return false;
            if (t == int.class)
                return 0;
            if (t == long.class)
                return 0L;
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> values) {
        return (T)Proxy.newProxyInstance(WebServiceServletTest.class.getClassLoader(),
            new Class[] {type}, new Handler(values));
    }
}
