/*
 * Serves a web application's static resources over HTTP. GET and POST resolve the request path to
 * a Resource through getResource, which redirects a directory URI that lacks a trailing slash,
 * forwards to a welcome file, or renders a directory listing. Any other existing resource goes to
 * sendFileResource when it has a local File, which adds byte-range support, and to sendResource
 * otherwise. checkConditions evaluates conditional headers against a strong ETag that makeETag
 * builds from the length and modification time, and every sending path calls it before writing.
 * PUT and DELETE act only on local files, and only when init has set readonly to false from a
 * wrapper or context parameter. Copy buffers come from shared static byte and char buffer managers
 * and are returned in finally blocks.
 */
package com.fensalor.web.servlet;

import com.fensalor.deploy.runtime.FilterMapping;
import com.fensalor.server.VMOptions;
import com.fensalor.server.Version;
import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.CharBufferManager;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Resource;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>文件服务小程序。</p>
 *
 * 服务于web应用中的静态文件资源，支持范围请求、条件请求、目录列表，
 * 在非只读时还支持PUT和DELETE。
 */

public class FileServlet extends HttpServlet {

    /**
     * 包含本servlet的wrapper的容器
     */
    protected WebContainer context = null;

    /**
     * 标识能否写入文件，默认为只读
     * 在wrapper的定义参数中可以设置本参数
     */
    protected boolean readonly = true;

    /**
     * 是否支持目录查看，默认为支持
     */
    protected boolean directoryListing = true;

    /**
     * 默认的mime类型
     */
    static final String DEFAULT_MIME_TYPE = "text/plain";

    /**
     * 本servlet针对字节流操作的缓存管理器
     * @see ByteBufferManager
     */
    protected static ByteBufferManager bmgr = ByteBufferManager.getManager();

    /**
     * 本servlet针对字符流操作的缓存管理器
     * @see CharBufferManager
     */
    protected static CharBufferManager cmgr = CharBufferManager.getManager();


    /*
     * @see HttpServlet#init
     *
     * <p>取有关参数，包括：</p>
     * <ul>
     *   <li/><em>readonly</em>，是否只读
     *   <li/><em>directoryListing</em>，目录查看是否支持
     * </ul>
     */
    public void init(ServletConfig config) throws ServletException {
        // HttpServlet.init(ServletConfig) stores the config, so it runs first to keep
        // getServletConfig() and the inherited init-parameter lookups working afterwards.
        super.init(config);

        /*
         * 容器
         */
        context = (WebContainer)config.getServletContext();

        /*
         * 默认都是只读
         * 该参数可以在wrapper中设置，也可以在context是设置，优先级
         * 是wrapper中的参数/context的参数/默认值
         */
        String str = config.getInitParameter("readonly");
        // The wrapper parameter wins. The context parameter is read only when the wrapper has
        // none, and the default true stays when both are absent.
        if (str==null) str = context.getInitParameter("readonly");
        // Boolean.valueOf yields true only for "true" in any letter case, so any other value, such
        // as "yes", makes the servlet writable.
        if (str!=null) readonly = Boolean.valueOf(str).booleanValue();

        /*
         * 默认都支持目录列表
         * 该参数可以在wrapper中设置，也可以在context中设置，优先级
         * 是wrapper中的参数/context的参数/默认值
         */
        str = config.getInitParameter("directoryListing");
        if (str==null) str = context.getInitParameter("directoryListing");
        // As with readonly, any value other than "true" in any case turns listing off, for example
        // "on".
        if (str!=null) directoryListing = Boolean.valueOf(str).booleanValue();
    }

    /*
     * @see HttpServlet#doOptions
     *
     * <p>取支持的http方法信息后，填入Allow头信息中去。</p>
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // Each method that VMOptions does not disable is appended, so with all of them enabled the
        // header reads GET,HEAD,POST,PUT,DELETE,TRACE,OPTIONS.
        StringBuffer allow = new StringBuffer("");
        if (!VMOptions.httpMethodIsDisabled("GET"))     allow.append("GET");
        if (!VMOptions.httpMethodIsDisabled("HEAD"))    allow.append(",HEAD");
        if (!VMOptions.httpMethodIsDisabled("POST"))    allow.append(",POST");
        if (!VMOptions.httpMethodIsDisabled("PUT"))     allow.append(",PUT");
        if (!VMOptions.httpMethodIsDisabled("DELETE"))  allow.append(",DELETE");
        if (!VMOptions.httpMethodIsDisabled("TRACE"))   allow.append(",TRACE");
        if (!VMOptions.httpMethodIsDisabled("OPTIONS")) allow.append(",OPTIONS");
        // Only the Allow header is set here; no status or body is written.
        resp.setHeader("Allow", allow.toString());
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // When TRACE is disabled the method returns without setting any status or writing a body.
        if (!VMOptions.httpMethodIsDisabled("TRACE")) {
            super.doTrace(req, resp);
        }
    }

    /*
     * @see HttpServlet#doGet
     *
     * <p>取资源，本地文件交给sendFileResource()，其他资源交给
     * sendResource()，是这个小程序最主要的工作。</p>
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // A null result means getResource has already sent a redirect, forward, listing or error,
        // so nothing more is written here.
        Resource rsrc = getResource(req, resp);
        if (rsrc != null) {
            // Resources backed by a local File take the range-aware path; all others are sent
            // whole through sendResource.
            if (rsrc.getFile() != null)
                sendFileResource(rsrc, req, resp);
            else
                sendResource(rsrc, req, resp);
        }
    }

    /*
     * @see HttpServlet#doPost
     *
     * <p>POST与GET同样处理。</p>
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // POST takes the same lookup and condition path, but checkConditions counts it as unsafe,
        // so a matching If-None-Match gives 412 instead of 304.
        doGet(req, resp);
    }

    /*
     * @see HttpServlet#doPut
     *
     * 如果系统设定不可写，则返回“405 Method Not Allowed”
     * 要是不能取到程序资源（仅限于文件），返回“403 Forbidden”
     * 要是请求中有条件请求不符合的，直接返回
     * 要是该资源文件已经存在，则返回"204 No Content"，否则返回"201 Created"
     * 如果文件写入不成功则返回"409 Conflict"
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        /*
         * 是否可写
         */
        if (readonly) {
            /*
             * http1.1才支持“405 Method Not Allowed”
             */
            if (req.getProtocol().endsWith("1.1"))
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /*
         * 不能取到文件就算了，也不去找目录
         */
        Resource rsrc = getFileResource(req);
        // getFileResource returns null both for a malformed path and for a resource that has no
        // local File, and both cases give 403.
        if (rsrc == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /*
         * 不准操作目录
         */
        File file = rsrc.getFile();
        // A directory target is rejected before the preconditions are even evaluated.
        if (file.isDirectory()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /*
         * 请求中有些条件不满足要求，状态已在checkConditions()中设置
         */
        if (checkConditions(rsrc, req, resp))
            return;

        /*
         * 记下文件原先是否存在，用于决定返回的状态
         */
        boolean exist = file.exists();
        // Existence is sampled before writing because FileOutputStream creates the file, after
        // which exists() would always report true.
        boolean ok = saveResource(file, req.getInputStream());

        /*
         * 报告结果，如果saveResource()失败，应该没有向resp中写数据，
         * 所以可以算是以"409 Conflict"了事
         */
        if (ok) {
            // Overwriting an existing file answers 204, while a newly created file answers 201.
            if (exist)
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            else
                resp.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            resp.sendError(HttpServletResponse.SC_CONFLICT);
        }
    }

    /*
     * 做文件写入资源的工作
     */
    private boolean saveResource(File file, InputStream in) {
        OutputStream out = null;
        // The buffer is borrowed from the shared manager and must go back in the finally block on
        // every path, including failures.
        byte[] buf = bmgr.allocBuffer();
        try {
            /* 获取处理用的流对象，初始化文件 */
            out = new FileOutputStream(file);
            int n = 0;

            /* 使用缓存写入 */
            while((n=in.read(buf))!=-1) {
                // The copy runs until the request stream reports -1. The request stream itself is
                // left open for the container.
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException ioe) {
            // Any IOException from opening or copying turns into false, which doPut maps to 409.
            return false;
        } finally {
            /* 收拾残局 */
            bmgr.freeBuffer(buf);
            // out is still null when the FileOutputStream constructor threw, for example because a
            // parent directory is missing, so close is skipped.
            if (out!=null) {
                try { out.close(); } catch (Exception npe) {}
            }
        }
    }

    /*
     * @see HttpServlet#doDelete
     *
     * 如果系统设定不可变，则返回“405 Method Not Allowed”
     * 要是不能取到程序资源（仅限于文件），返回“403 Forbidden”
     * 要是请求中有条件请求不符合的，直接返回
     * 删除成功返回"204 No Content"，文件不存在返回“not found”
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        /*
         * 是否可变
         */
        if (readonly) {
            /*
             * http1.1才支持“405 Method Not Allowed”
             */
            if (req.getProtocol().endsWith("1.1"))
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /*
         * 不能取到资源就算了
         */
        Resource rsrc = getFileResource(req);
        // As in doPut, a path that does not map to a local file is answered with 403, not 404.
        if (rsrc == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        /*
         * 某些请求的条件不满足
         */
        if (checkConditions(rsrc, req, resp))
            return;

        /*
         * 删除文件或者文件目录
         */
        File file = rsrc.getFile();
        // File.delete fails on a non-empty directory, so such a request ends in 403 rather than a
        // recursive delete.
        if (file.exists()) {
            /* 试着删除，删除不成功返回“403 Forbidden” */
            if (file.delete())
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            else
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            /* 文件不存在 */
            sendNotFound(req, resp);
        }
    }

    /*
     * 计算目前URI的path相对于context root的部分
     * 在被包含的情况下，使用include属性中的servlet path和path info
     */
    protected String getRelativePath(HttpServletRequest req) {
        /*
         * 被包含的情况
         */
        String path = (String)req.getAttribute("javax.servlet.include.servlet_path");
        // The include attributes are read first, because for an included request getServletPath
        // and getPathInfo still describe the outer request.
        if (path!=null) {
            String spath = (String)req.getAttribute("javax.servlet.include.path_info");
            if (spath!=null) path = path.concat(spath);
        }

        /*
         * 一般的请求
         */
        else {
            path = req.getServletPath();
            String spath = req.getPathInfo();
            // For a servlet path of "/docs" and path info "/a.txt" the result is "/docs/a.txt". A
            // servlet mapped to "/" sees a servlet path like "/a.txt" and a null path info.
            if (spath!=null) path = path.concat(spath);
        }

        /*
         * 空的就当作是root算了
         */
        if (path == null || path.length() == 0)
            path = "/";
        // An empty servlet path with no path info becomes "/", so later lookups and listings treat
        // it as the context root.
        return path;
    }

    /*
     * 取请求对应的资源。
     *
     * 如果是目录：请求URI不以“/”结束时重定向加上“/”；否则找welcome file
     * 并转发，找不到时按directoryListing决定列出目录或返回“403 Forbidden”。
     *
     * 如果不是目录：资源存在且URI不以“/”或“\”结束时返回资源，否则
     * 返回“not found”。
     */
    protected Resource getResource(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        /*
         * 先看include这回事
         */
        String uri = (String)req.getAttribute("javax.servlet.include.request_uri");
        // The included URI is used as given, while the request URI is URL-decoded. This value
        // serves only the trailing-slash tests below.
        if (uri == null) uri = Utils.urlDecode(req.getRequestURI());

        /*
         * 得到相对于context的path
         */
        Resource r = null;
        String rpath = getRelativePath(req);

        /*
         * 先按相对路径查找资源，找不到且不是严格模式时，再按pathInfo查找。
         */
        try {
            /*
             * 看资源是不是存在
             */
            boolean exist = false;
            // The first lookup uses the full context-relative path built by getRelativePath.
            r = context.getResourceEx(rpath, false);
            exist = r.exists();

            /*
             * 如果不存在，看是否严格模式，不严格的话，再查一下
             * req.getPathInfo()
             */
            if (!exist) {
                // In strict mode a missing resource ends here with not-found, and no fallback
                // lookup is made.
                if (VMOptions.strict()) {
                    sendNotFound(req, resp);
                    return null;
                } else {
                    /*
                     * pathInfo不为空时才按它查找
                     */
                    String pathInfo = req.getPathInfo();
                    // The fallback retries with the path info alone; for servlet path "/files" and
                    // path info "/a.txt" it looks up "/a.txt". The result replaces r even when it
                    // does not exist either, and the checks below handle that.
                    if (pathInfo != null && !pathInfo.equals(""))
                        r = context.getResourceEx(req.getPathInfo(), false);
                }
            }
        /*
         * 如果参数错误，返回“not found”
         */
        } catch (MalformedURLException mue) {
            // A MalformedURLException from either lookup is answered as not found, which throws
            // FileNotFoundException instead when the response is included.
            sendNotFound(req, resp);
            return null;
        }

        /*
         * 要是目录
         */
        if (r.isCollection()) {
            /*
             * 是目录的话，要看一下URI后面有没有跟“/”，
             * 如果没有，则重定向，在URL中加上“/”
             */
            if (!uri.endsWith("/")) {
                /*
                 * 被包含时不能重定向，什么也不做
                 */
                if (isIncluded(resp)) {
                    // An included response cannot redirect, so null is returned and nothing is
                    // written.
                    ;
                /*
                 * 一般的发送重定向的请求
                 */
                } else {
                    // getRequestURL excludes the query string, so it is appended again after the
                    // slash: "/app/dir?x=1" redirects to ".../app/dir/?x=1".
                    StringBuffer requestURL = new StringBuffer(req.getRequestURL().toString());
                    requestURL.append('/');
                    if (req.getQueryString() != null) {
                        requestURL.append('?').append(req.getQueryString());
                    }
                    resp.sendRedirect(requestURL.toString());
                }
                return null;
            /*
             * 已经是“/”结尾的目录了，找welcome页面，找到就转发到这个页面
             */
            } else {
                // The welcome search starts from the context-relative rpath, not from the request
                // URI.
                String path = getWelcomeFile(rpath);

                /*
                 * 找到welcome file就转发过去
                 */
                if (path!=null) {
                    // The header joins the context path and the relative welcome path, for example
                    // "/app" and "/dir/index.html".
                    resp.setHeader("Content-Location", context.getContextPath().concat(path));
                    // Forwarding needs an uncommitted response; the forwarded request runs under
                    // the REQUEST dispatcher type.
                    context.getRequestDispatcher(path, FilterMapping.REQUEST).forward(req, resp);
                    return null;
                /*
                 * 如果不能转发到welcome页面上
                 */
                } else {
                    /*
                     * 如果可以看目录，给他看就是了
                     */
                    if (directoryListing) {
                        // sendDirectoryListing returns false only when the container has no
                        // resource paths for rpath, and that case gives 403.
                        if (!sendDirectoryListing(rpath, req, resp)) {
                            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                        }
                    /*
                     * 不允许查看目录
                     */
                    } else {
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    }
                    return null;
                }
            }
        /*
         * 要是资源文件存在，并且URI不是以“/”或者“\”结尾，才返回这个资源，
         * 不然就是“not found”
         */
        } else if (r.exists()) {
            // A non-directory requested with a trailing slash or backslash, such as "/a.txt/", is
            // treated as not found rather than served.
            if (!uri.endsWith("/") && !uri.endsWith("\\")) {
                return r;
            } else {
                sendNotFound(req, resp);
                return null;
            }
        /*
         * 资源不存在，返回“not found”
         */
        } else {
            sendNotFound(req, resp);
            return null;
        }
    }

    /*
     * 在目录路径后面加上配置了的欢迎文件，找到存在的就返回，
     * 要么返回null。
     */
    private String getWelcomeFile(String path) throws IOException {
        /*
         * path结尾确保一定有"/"
         */
        if (!path.endsWith("/"))
            path = path.concat("/");

        /*
         * 依次试着找welcome文件
         */
        String[] s = context.getWebModule().getWelcomeFiles();
        // Welcome files are tried in configured order, and the first candidate that exists and is
        // not a directory wins. An empty list gives null.
        for (int i=0; i<s.length; i++) {
            String candidate = path.concat(s[i]);
            Resource r = context.getResourceEx(candidate, true);
            if (r.exists() && !r.isCollection())
                return candidate;
        }

        // Returning null makes getResource fall back to a directory listing or to 403.
        return null;
    }

    /*
     * 取文件资源对象，如果不是本地文件（比如jar里面的资源）则返回null。
     */
    protected Resource getFileResource(HttpServletRequest req) {
        // The path is computed exactly as for GET, so PUT and DELETE address the same resource
        // that GET would serve.
        try {
            String rpath = getRelativePath(req);
            Resource r = context.getResourceEx(rpath, true);
            // Only resources with a local File qualify, and a MalformedURLException is also mapped
            // to null.
            if (r.getFile()!=null)
                return r;
        } catch (MalformedURLException mue) {
        }

        /*
         * no file
         */
        return null;
    }

    /*
     * 是否满足资源的前置条件，不满足时设置状态并返回true
     */
    protected boolean checkConditions(Resource rsrc, HttpServletRequest req, HttpServletResponse resp) {
        // Only GET and HEAD are safe here. POST, PUT and DELETE receive 412 where GET would
        // receive 304.
        boolean safeMethod = false;
        String method = req.getMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) safeMethod = true;
        long now = System.currentTimeMillis();
        // For example, 1700000000123 becomes 1700000000000, so a client echoing the Last-Modified
        // value back compares equal.
        long lastModified = rsrc.getLastModified() / 1000 * 1000; // HTTP dates carry whole seconds
        // The strong tag is the only one compared below. It is null when the resource is missing
        // or its length or time is unknown.
        String eTag = makeETag(rsrc, true);

        /*
         * “If-Match”头信息，只做强比较，弱标志器不算匹配。
         */
        String value = null;
        // If-Match passes when it is "*" and the resource exists, or when the header text contains
        // the strong ETag. Otherwise the request fails with 412.
        if ((value = req.getHeader("If-Match")) != null) {
            if (!rsrc.exists() || (!value.equals("*") && (eTag == null ||
                eTag.startsWith("W/") || value.indexOf(eTag) == -1))) {
                resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        /*
         * 这就到“If-Unmodified-Since”头信息
         */
        } else {
            // If-Unmodified-Since is read only when If-Match is absent; getDateHeader gives -1
            // when the header is missing. A header of 1000 s against a modification time of 1001 s
            // fails with 412, as does an unknown modification time.
            long h = req.getDateHeader("If-Unmodified-Since");
            if (h > 0 && (lastModified <= 0 || lastModified > h)) {
                resp.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        }

        /*
         * “If-None-Match”头信息，与“If-Match”相反。
         *
         * 弱标志器只在没有“Range”头的GET、HEAD请求中才算匹配。
         */
        if ((value = req.getHeader("If-None-Match")) != null) {
            // A match needs an existing resource and either "*" or a header containing the tag. A
            // weak tag would count only for GET or HEAD without a Range header.
            if (rsrc.exists() && (value.equals("*") || (eTag != null &&
                value.indexOf(eTag) != -1 &&
                (!eTag.startsWith("W/") || (safeMethod && req.getHeader("Range")==null))))) {
                // A match means the client's copy is current: 304 for GET and HEAD, 412 for any
                // other method.
                resp.setStatus(safeMethod?HttpServletResponse.SC_NOT_MODIFIED:HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        /*
         * 这就到“If-Modified-Since”头信息
         */
        } else {
            // If-Modified-Since is read only without If-None-Match, and a date in the future is
            // ignored. With a modification time of 5000 ms, a header of 5000 gives 304 while 4000
            // lets the body be sent.
            long h = req.getDateHeader("If-Modified-Since");
            if (lastModified > 0 && h >= lastModified && h <= now) {
                resp.setStatus(safeMethod?HttpServletResponse.SC_NOT_MODIFIED:HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        }

        /*
         * 条件都满足
         */
        return false;
    }

    /*
     * 服务文件资源
     */
    protected void sendResource(Resource rsrc, HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        /*
         * 是否满足前置条件
         */
        if (checkConditions(rsrc, req, resp))
            return;

        /*
         * 取有关信息。包括：
         *   content length and type and the time last modified
         *   strong etag
         */
        int contentLength = rsrc.getContentLength();
        String contentType = rsrc.getContentType();
        long lastModified = rsrc.getLastModified();
        long now = System.currentTimeMillis();
        String eTag = makeETag(rsrc, true);

        /*
         * 要是文件类型取不到，找mime匹配一下
         */
        if (contentType == null)
            contentType = context.getMimeType(rsrc.getURL().getFile());

        /*
         * 典型的http1.1头信息
         */
        if (contentType != null)
            resp.setContentType(contentType);
        if (contentLength >= 0)
            resp.setContentLength(contentLength);
        // A modification time in the future is clamped to now before it is sent as Last-Modified.
        if (lastModified > now)
            lastModified = now;
        if (lastModified > 0)
            resp.setDateHeader("Last-Modified", lastModified);
        // The same strong tag that checkConditions compares is advertised, so clients can send it
        // back in If-None-Match.
        if (eTag != null)
            resp.setHeader("ETag", eTag);

        /*
         * “HEAD”请求不发送内容
         */
        if (!"HEAD".equals(req.getMethod()))
            sendContents(rsrc, resp);
    }

    /*
     * 服务本地磁盘文件
     */
    protected void sendFileResource(Resource rsrc, HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        /*
         * 被包含时不支持范围请求
         */
        if (!isIncluded(resp)) {
            /*
             * 加入支持范围操作的头信息
             */
            resp.setHeader("Accept-Ranges", "bytes");

            /*
             * 获取请求中指定的字节范围，有的话按范围发送，
             * 没有就是普通的过程了。
             */
            int p[] = parseByteRange(req, rsrc);
            // A null result means no range was requested or If-Range failed, so the whole entity
            // is sent. An empty array means the range cannot be satisfied.
            if (p!=null) {
                sendByteRange(rsrc, req, resp, p);
                return;
            }
        }

        // continue default processing
        sendResource(rsrc, req, resp);
    }

    /**
     * 取请求字节范围。如果取到，就是一个int[2n]数组。一个范围
     * 的指定由两个数组元素，起始位置和结束位置。如果没有取到，
     * 返回null；如果不能满足，会返回长度为0的数组。
     */
    private int[] parseByteRange(HttpServletRequest req, Resource res) {
        // Suffix and open-ended specs are resolved against this length.
        int contentLength = res.getContentLength();
        String range = req.getHeader("Range");
        int p[];

        /*
         * 兼容旧的“Request-Range”头
         */
        if (range==null) range = req.getHeader("Request-Range");

        /*
         * 只支持bytes范围选取
         */
        if (range==null || !range.regionMatches(true, 0, "bytes=", 0, 6))
            return null;

        /*
         * 核对“If-Range”条件
         */
        range = range.substring(6);
        // A quoted If-Range value must equal the strong tag exactly, a value without "W/" is
        // parsed as a date, and a "W/" value is compared with the weak tag. Any mismatch returns
        // null and the full entity is sent.
        String ifRange = req.getHeader("If-Range");
        if (ifRange != null) {
            if (ifRange.charAt(0) == '"') {
                String eTag = makeETag(res, true);
                if (eTag == null || !eTag.equals(ifRange))
                    return null;
            } else if (!ifRange.startsWith("W/")) {
                try {
                    // getDateHeader throws IllegalArgumentException for an unparsable date, and
                    // that case also falls back to the full entity.
                    long d = req.getDateHeader("If-Range");
                    long lastModified = res.getLastModified() / 1000 * 1000; // HTTP dates carry whole seconds
                    // The date must not lie in the future and must not predate the modification
                    // time, which is truncated to whole seconds.
                    if (d > System.currentTimeMillis() || d < lastModified)
                        return null;
                } catch (IllegalArgumentException iae) {
                    return null;
                }
            } else {
                String eTag = makeETag(res, false);
                if (eTag == null || !eTag.equals(ifRange))
                    return null;
            }
        }

        /*
         * 取范围信息
         */
        String[] rngs = range.split(",");
        // Each comma-separated spec takes two slots, start and end.
        p = new int[rngs.length*2];
        int k = 0;
        for (int i=0; i<rngs.length; i++) {
            int s, e, dash = rngs[i].indexOf('-');
            // A spec without a dash makes the whole header count as absent, so the full entity is
            // sent.
            if (dash<0) return null;
            try {
                /*
                 * “-n”表示最后n个字节，“n-”表示从n到结尾
                 */
                if (dash==0) {
                    // With a length of 1200, "-500" gives 700..1199. A suffix larger than the
                    // length yields a negative start, which is clamped to 0 below.
                    s = contentLength-Integer.parseInt(rngs[i].substring(dash+1));
                    e = contentLength-1;
                } else if (dash==rngs[i].length()-1) {
                    // With a length of 1200, "700-" gives 700..1199.
                    s = Integer.parseInt(rngs[i].substring(0, dash));
                    e = contentLength-1;
                } else {
                    s = Integer.parseInt(rngs[i].substring(0, dash));
                    e = Integer.parseInt(rngs[i].substring(dash+1));
                    // A reversed spec such as "600-100" discards the whole header.
                    if (e<s) return null;
                }
            } catch (NumberFormatException ne) {
                return null;
            }
            // With a length of 1200, "1100-5000" is trimmed to 1100..1199. "1300-" gives a start
            // beyond the end, so the empty array makes the whole request unsatisfiable.
            if (s<0) s = 0;
            if (e>=contentLength) e = contentLength-1;
            if (s>e) return new int[0];
            p[k++] = s;
            p[k++] = e;
        }

        /*
         * 范围信息取到了
         */
        assert(k) == p.length;
        return p;
    }

    private void sendByteRange(Resource rsrc, HttpServletRequest req, HttpServletResponse resp, int[] p)
        throws IOException {
        /*
         * 检查参数
         */
        if (p.length==0) {
            resp.setHeader("Content-Range", "bytes */"+rsrc.getContentLength());
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return;
        }

        /*
         * 检查前置条件
         */
        if (checkConditions(rsrc, req, resp))
            return;

        /*
         * 单个范围直接发送，多个范围用multipart/byteranges发送
         */
        if (p.length==2)
            sendByteRangeSinglePart(rsrc, req, resp, p[0], p[1]);
        else
            sendByteRangeMultiPart(rsrc, req, resp, p);
    }

    /*
     * 以“206 Partial Content”发送单个字节范围
     *
     * byte range： "Content-Range: bytes " start-pos "-" end-pos "/" length
     */
    private void sendByteRangeSinglePart(Resource rsrc, HttpServletRequest req, HttpServletResponse resp,
        int start, int end) throws IOException {
        /*
         * 取有关信息。包括：
         *   content length and type and the time last modified
         *   strong etag
         */
        int contentLength = rsrc.getContentLength();
        // For 700..1199 the part holds 500 bytes, which becomes Content-Length while Content-Range
        // reports "bytes 700-1199/1200".
        int realLength = end-start+1;
        String contentType = rsrc.getContentType();
        long lastModified = rsrc.getLastModified();
        long now = System.currentTimeMillis();
        String eTag = makeETag(rsrc, true);

        /*
         * 典型的http1.1头信息
         */
        resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        resp.setHeader("Content-Range", "bytes "+start+"-"+end+"/"+contentLength);
        resp.setContentLength(realLength);
        if (contentType == null)
            contentType = context.getMimeType(rsrc.getURL().getFile());
        if (contentType != null)
            resp.setContentType(contentType);
        if (lastModified > now)
            lastModified = now;
        if (lastModified > 0)
            resp.setDateHeader("Last-Modified", lastModified);
        if (eTag != null)
            resp.setHeader("ETag", eTag);

        /*
         * 写给browser内容
         */
        if (!"HEAD".equals(req.getMethod()))
            sendPartialContents(rsrc, resp, start, realLength);
    }

    /*
     * 以“multipart/byteranges”发送多个字节范围
     *
     * 每一部分的组成：
     *   \r\n--boundary\r\n
     *   Content-Type: type/subtype\r\n
     *   Content-Range: bytes start-pos-end-pos/length\r\n
     *   \r\n
     *   ... data ...
     * 最后以\r\n--boundary--\r\n结束
     */
    private void sendByteRangeMultiPart(Resource rsrc, HttpServletRequest req, HttpServletResponse resp,
        int[] p) throws IOException {
        /*
         * 取有关信息。包括：
         *   content length and type and the time last modified
         *   strong etag
         */
        int rngs = p.length/2;
        // Content-Length is not set here because the multipart body also contains the boundaries
        // and part headers.
        int contentLength = rsrc.getContentLength();
        String contentType = rsrc.getContentType();
        long lastModified = rsrc.getLastModified();
        long now = System.currentTimeMillis();
        String eTag = makeETag(rsrc, true);

        /*
         * 以当前时间作为boundary
         */
        String boundary = Long.toHexString(now);
        resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        resp.setContentType("multipart/byteranges; boundary="+boundary);

        /*
         * 基本是固定头信息
         */
        if (contentType == null)
            contentType = context.getMimeType(rsrc.getURL().getFile());
        if (lastModified > now)
            lastModified = now;
        if (lastModified > 0)
            resp.setDateHeader("Last-Modified", lastModified);
        if (eTag != null)
            resp.setHeader("ETag", eTag);

        /*
         * “HEAD”请求不发送内容
         */
        if ("HEAD".equals(req.getMethod()))
            return;

        /*
         * 准备输出流
         */
        ServletOutputStream out = resp.getOutputStream();
        // Each pair in p becomes one part: boundary, Content-Type, Content-Range, a blank line,
        // and then the bytes.
        for (int i=0; i<rngs; i++) {
            int start = p[2*i];
            int end = p[2*i+1];
            int realLength = end-start+1;

            /*
             * 每一部分的头信息
             */
            out.print("\r\n--"+boundary+"\r\n");
            out.print("Content-Type: "+contentType+"\r\n");
            out.print("Content-Range: bytes "+start+"-"+end+"/"+contentLength+"\r\n");
            out.print("\r\n");

            /*
             * 写资源体
             */
            sendPartialContents(rsrc, resp, start, realLength);
        }

        /*
         * 结束边界
         */
        out.print("\r\n--"+boundary+"--\r\n");
    }

    /*
     * 生成资源对象的etag信息
     *
     * etag由资源的大小和修改时间组成。强标志器用双引号引起来，
     * 弱标志器在前面再加上“W/”。
     */
    protected static String makeETag(Resource rsrc, boolean isStrong) {
        /*
         * 找出元信息
         */
        if (rsrc.exists()) {
            // A missing resource gives null, and so does an unknown length or modification time.
            int contentLength = rsrc.getContentLength();
            long lastModified = rsrc.getLastModified();

            /*
             * 大小或修改时间未知时不能生成etag
             */
            if (contentLength < 0 || lastModified <= 0)
                return null;

            /*
             * 大小和修改时间用十六进制表示，放在双引号中
             */
            if (isStrong) {
                // For a length of 1200 and a modification time of 4096, the strong tag is
                // "4b0-1000" in quotes and the weak tag is the same with W/ in front. The time is
                // not truncated, so a change within the same second still changes the tag.
                return '"'+Long.toHexString(contentLength)+'-'+
                   Long.toHexString(lastModified)+'"';
            } else {
                return "W/\""+Long.toHexString(contentLength)+'-'+
                   Long.toHexString(lastModified)+'"';
            }
        }

        /*
         * 资源不存在
         */
        return null;
    }

    /*
     * 用缓存写出资源文件，一般用ServletOutputStream.write()；
     * 如果取不到输出流（已经用了writer），则改用PrintWriter.write()。
     */
    protected void sendContents(Resource rsrc, HttpServletResponse response)
        throws java.io.IOException {
        try {
            // getOutputStream throws IllegalStateException if a writer was already obtained, and
            // that case takes the catch branch.
            ServletOutputStream ouputStream = response.getOutputStream();
            // Contents already held in memory are written in one call; otherwise the resource
            // stream is copied through a pooled buffer.
            byte[] buf = rsrc.getContents();
            /*
             * 资源内容已在内存里的话直接写出
             */
            if (buf!=null) {
                ouputStream.write(buf);
            /*
             * 否则从资源的输入流读取
             */
            } else {
                InputStream inputStream = rsrc.getInputStream();
                // Copy the input stream to the output stream
                byte[] out = bmgr.allocBuffer();
                try {
                    int read = 0;
                    while ((read = inputStream.read(out)) != -1) {
                        ouputStream.write(out, 0, read);
                    }
                } finally {
                    bmgr.freeBuffer(out);
                    // The input stream is closed and the buffer returned even when a write fails.
                    inputStream.close();
                }
            }
        } catch (IllegalStateException ise) {
            PrintWriter writer = response.getWriter();
            // The reader decodes bytes with the platform default charset, and the writer then
            // encodes them with the response's character encoding.
            InputStreamReader reader = new InputStreamReader(rsrc.getInputStream());
            char[] chs = cmgr.allocBuffer();
            try {
                int read = 0;
                while ((read = reader.read(chs)) != -1) {
                    writer.write(chs, 0, read);
                }
            } finally {
                cmgr.freeBuffer(chs);
                reader.close();
            }
        }
    }

    /*
     * 用缓存写出部分资源文件
     */
    private void sendPartialContents(Resource rsrc, HttpServletResponse response, int start, int len)
        throws IOException {
        // Copy the input stream to the output stream
        ServletOutputStream ouputStream = response.getOutputStream();
        // In-memory contents are written as the requested slice. Otherwise the range is read from
        // the local File, which sendFileResource guarantees exists.
        byte[] buf = rsrc.getContents();
        /*
         * see sendContents()
         */
        if (buf!=null) {
            ouputStream.write(buf, start, len);
        /*
         * 否则从文件中读取指定的范围
         */
        } else {
            RandomAccessFile raf = new RandomAccessFile(rsrc.getFile(), "r");
            raf.seek(start);
            byte[] out = bmgr.allocBuffer();
            try {
                while (len > 0) {
                    // Each read asks for at most the bytes still owed, so the reply never goes
                    // past the end of the range.
                    int read = raf.read(out, 0, len<out.length?len:out.length);
                    // If the file ends before the range does, copying stops early and fewer bytes
                    // are sent.
                    if (read == -1) break;
                    ouputStream.write(out, 0, read);
                    len -= read;
                }
            } finally {
                bmgr.freeBuffer(out);
                raf.close();
            }
        }
    }

    /*
     * 输出路径的信息
     */
    private boolean sendDirectoryListing(String rpath, HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        /*
         * 访问对象是目录，以html页面显示
         */
        Set resPaths = context.getResourcePaths(rpath);
        // A null set makes getResource answer 403.
        if (resPaths==null)
            return false;

        /*
         * 要是找到了目录资源，向其写出
         */
        String decodedURI = Utils.urlDecode(req.getRequestURI());
        // The kk pattern prints hours 1 to 24.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy kk:mm");
        StringBuffer buf = new StringBuffer();
        buf.append(Resources._T("HTML_FILE_DIR_LIST_HEAD", escapeHtml(decodedURI)));
        // The parent link cuts at the slash before the last segment; "/app/dir/" links to "/app/".
        if (!decodedURI.equals("/") && decodedURI.length() > 2) {
            int i = decodedURI.lastIndexOf('/', decodedURI.length()-2);
            if (i!=-1) {
                buf.append(Resources._T("HTML_FILE_DIR_LIST_PARENT", escapeHtml(decodedURI.substring(0, i+1))));
                buf.append("\r\n\r\n");
            }
        }
        Iterator it = resPaths.iterator();
        while (it.hasNext()) {
            String path = (String)it.next();
            Resource r = context.getResourceEx(path, true);
            // Entries under /WEB-INF and /META-INF are skipped case-insensitively, but only after
            // their resource lookup has been made.
            if (path.regionMatches(true, 0, "/WEB-INF", 0, 8))
                continue;
            if (path.regionMatches(true, 0, "/META-INF", 0, 9))
                continue;

            /*
             * The displayed path is relative to the current resource
             */
            path = path.substring(rpath.length());

            // The displayed name drops the directory prefix, so "/dir/a.txt" under rpath "/dir/"
            // shows as "a.txt".
            buf.append("<A HREF=\""+escapeHtml(path)+"\">");
            rightPad(buf, path, 24, true);
            rightPad(buf, sdf.format(new Date(r.getLastModified())), 24, false);
            int cl = r.getContentLength();
            // Sizes round to the nearest unit: 0 shows 0K, 1 to 1023 show 1K, 1536 gives
            // (1536+512)/1024 = 2K, and 1572864 gives 2M. Directories and unknown lengths show
            // "-".
            if (cl<0 || r.isCollection()) {
                leftPad(buf, "-", 6, false);
            } else if (cl==0) {
                leftPad(buf,"0K",6, false);
            } else if (cl<1024) {
                leftPad(buf,"1K",6, false);
            } else if (cl<1024*1024) {
                leftPad(buf,((cl+512)/1024)+"K",6, false);
            } else {
                leftPad(buf,((cl+512*1024)/(1024*1024))+"M",6, false);
            }
            buf.append("\r\n");
        }
        buf.append(Resources._T("HTML_FILE_DIR_LIST_TAIL", Version.PRODUCT, Version.VERSION));

        /*
         * 输出到浏览器中
         */
        resp.setContentType("text/html");
        try {
            ServletOutputStream ostr = resp.getOutputStream();
            // getBytes uses the platform default charset, and Content-Length is taken from those
            // encoded bytes.
            byte content[] = buf.toString().getBytes();
            resp.setContentLength(content.length);
            ostr.write(content);
        } catch (IllegalStateException ise) {
            // When a writer is already in use, the page is written as text and no Content-Length
            // is set.
            PrintWriter pw = resp.getWriter();
            pw.write(buf.toString());
        }
        return true;
    }

    /*
     * 转义HTML特殊字符，防止请求URI注入到页面中
     */
    private static String escapeHtml(String str) {
        // Only these five characters are replaced; every other character is copied unchanged.
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * At most i characters are copied, each escaped on its own, so a 30-character name is cut to
     * 24. The anchor is closed and spaces fill up to i visible columns, with an escaped character
     * counting as one column.
     */
    private void rightPad(StringBuffer buf, String str, int i, boolean isTail) {
        int p = 0, len = str.length();
        while (p < i && p < len) {
            buf.append(escapeHtml(String.valueOf(str.charAt(p++))));
        }
        if (isTail) buf.append("</A>");
        while (p++ < i) buf.append(' ');
    }

    /**
     * Right-aligns str in i columns. For i = 6, "12K" becomes three spaces followed by "12K", and
     * a longer string keeps its last i characters.
     */
    private void leftPad(StringBuffer buf, String str, int i, boolean isTail) {
        int len = str.length();
        for (int n = len; n < i; n++) buf.append(' ');
        int p = len < i ? 0 : len-i;
        while (p < len) buf.append(str.charAt(p++));
        if (isTail) buf.append("</A>");
    }

    protected boolean isIncluded(HttpServletResponse resp) {
        // The wrapper is unwrapped to the container's own Response, which records whether this
        // dispatch is an include.
        return Response.getRealResponse(resp).isIncluded();
    }

    protected void sendNotFound(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Inside an include the error is thrown as FileNotFoundException carrying the URI, instead
        // of being set as a status on the response.
        if (isIncluded(resp)) {
            String uri = (String)req.getAttribute("javax.servlet.include.request_uri");
            if (uri==null) uri = Utils.urlDecode(req.getRequestURI());
            throw new FileNotFoundException(uri);
        }

        // Outside an include a plain 404 is sent through the container's error handling.
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

}
