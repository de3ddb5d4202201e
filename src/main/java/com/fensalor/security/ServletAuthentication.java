package com.fensalor.security;

import com.fensalor.security.sso.SSOCredential;
import com.fensalor.web.container.Request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * This class has two static utility methods used when integrating an
 * alternative security mechanism with the server/containers.
 *
 */
public final class ServletAuthentication {

	/**
	 * Logs out the user of the given request. Currently nothing is done.
	 *
	 * @param request {@link javax.servlet.http.HttpServletRequest}.
	 *
	 * @return always <code>true</code>
	 */
	public static boolean logout(HttpServletRequest request) {
		return true;
	}

	/**
	 * Logs the user on through single sign-on and stores the resulting
	 * security context in the server session, unless the session already
	 * holds one. The password is not checked.
	 *
	 * @param userName the name of the user to log on
	 * @param password not used
	 * @param request {@link javax.servlet.http.HttpServletRequest}.
	 * @param response {@link javax.servlet.http.HttpServletResponse}
	 * @return <code>true</code> on success, <code>false</code> if there is no
	 *         session or the logon failed
	 */
	public static boolean login(String userName, Object password, HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession httpSession = ((Request) request).getServerSession(true);
			SecurityContext secctx = null;
			SecurityController accessController = null;
			if (httpSession == null)
				return false;
			secctx = (SecurityContext) httpSession.getAttribute("security_context");
			if (secctx == null) {
				SSOCredential ssoCredential = new SSOCredential();
				accessController = Security.getSecurityController();
				accessController.setProcessSecurityContext(accessController.logonUser(userName, ssoCredential));
				secctx = accessController.getSecurityContext();
				httpSession.setAttribute("security_context", secctx);
				((Request) request).setUserPrincipal(secctx.getUserPrincipal());
			}
			return true;
		} catch (Exception ex) {
			return false;
		}

	}
}
