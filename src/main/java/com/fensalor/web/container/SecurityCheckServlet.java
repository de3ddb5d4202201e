/*
 * Handles the login form POST. It copies j_username and j_password from the request into the
 * existing server session, removes the saved "original_url", and redirects back to that URL, or to
 * the context path when none was saved.
 */
package com.fensalor.web.container;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 提供表单的校验工作。<br>
 * 登陆的表单要求提交的登陆页面必须是这样：
 * <pre>
 *    <form method="POST" action="j_security_check">
 *    <input type=text name="j_username">
 *    <input type=password name="j_password">
 *    </form>
 * </pre>
 */
public class SecurityCheckServlet extends HttpServlet{
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Request req = Request.getRealRequest(request);
        // Passing false means no session is created here; without a session nothing is stored and
        // the redirect goes to the context path.
        HttpSession session = req.getServerSession(false);
        String returnPoint = null;

        if(session != null){
            returnPoint = (String)session.getAttribute("original_url");
		}

        if(returnPoint == null)
            returnPoint = request.getContextPath();

        //将当前的请求数据放到session里面去
        if(session != null){
            session.setAttribute("j_username", request.getParameter("j_username"));
            session.setAttribute("j_password", request.getParameter("j_password"));
            session.removeAttribute("original_url");
        }
        response.sendRedirect(response.encodeURL(returnPoint));
    }
}
