/*
 * Copies one request's data out of an HttpProtocol when it is built and keeps it in fields of a
 * java.util.logging record at INFO level. Its getters read only those stored fields, never the
 * protocol object.
 */
package com.fensalor.web.http;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * An access-log record: the request and response data of one answered request, taken when
 * the request ends.
 */
public class HttpLogRecord extends LogRecord {
    private String remoteAddr;
    private String localAddr;
    private String localName;
    private int localPort;
    private String remoteUser;
    private String httpMethod;
    private String requestURI;
    private String queryString;
    private String protocol;
    private int responseStatus;
    private long contentLength;
    private long responseTime;
    private String userAgent;
    private String referer;
    private String sessionId;

    public HttpLogRecord(HttpProtocol http) {
        // No message text is given. setMillis then replaces the record's creation time with the
        // start of the request.
        super(Level.INFO, null);
        setMillis(http.getStartTime());
        remoteAddr = http.getRemoteAddr();
        localAddr = http.getLocalAddr();
        localName = http.getLocalName();
        localPort = http.getLocalPort();
        // Both calls can throw RuntimeException. Either field may then stay null, and the record
        // is still built.
        if (http.request != null) {
            try {
                remoteUser = http.request.getRemoteUser();
                sessionId = http.request.getRequestedSessionId();
            } catch (RuntimeException ex) {
                // not known
            }
        }
        // A session id set on the response takes the place of the one the client sent.
        if (http.responseSessionId != null)
            sessionId = http.responseSessionId;
        httpMethod = http.requestMethod;
        requestURI = http.requestURI;
        queryString = http.requestQuery;
        protocol = http.protocol;
        responseStatus = http.responseStatus;
        // Counts the bytes written through the output stream. It is -1 when no output stream was
        // made.
        contentLength = http.output != null ? http.output.getBytesWritten() : -1;
        // A negative response time means it was never set. In that case the time elapsed since the
        // start is used.
        responseTime = http.getResponseTime() >= 0 ? http.getResponseTime()
            : System.currentTimeMillis() - http.getStartTime();
        userAgent = http.requestHeaders.getHeader("User-Agent");
        referer = http.requestHeaders.getHeader("Referer");
    }

    public String getRemoteAddr() { return remoteAddr; }

    public String getLocalAddr() { return localAddr; }

    public String getLocalName() { return localName; }

    public int getLocalPort() { return localPort; }

    public String getRemoteUser() { return remoteUser; }

    public String getHttpMethod() { return httpMethod; }

    public String getRequestURI() { return requestURI; }

    public String getQueryString() { return queryString; }

    public String getProtocol() { return protocol; }

    public int getResponseStatus() { return responseStatus; }

    public long getContentLength() { return contentLength; }

    public long getResponseTime() { return responseTime; }

    public String getUserAgent() { return userAgent; }

    public String getReferer() { return referer; }

    public String getSessionId() { return sessionId; }
}
