/*
 * Turns a client certificate sent as text in a request header into the X509Certificate request
 * attribute. doFilter takes the header, or else a copy kept in the session. It restores PEM line
 * breaks, parses the bytes with the X.509 CertificateFactory and passes the request on. With no
 * certificate anywhere, the request goes on untouched. init may override the header name, the two
 * kept-space positions and the debug switch.
 */
package com.fensalor.ssl.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SSLProxyFilter implements Filter {

	private String header = "FENSALOR_CLIENT_CERT";

	private boolean debug = false;

	/**
	 * Index of a space kept as a space rather than turned into a newline; 10 is the space in
	 * "-----BEGIN CERTIFICATE-----".
	 */
	private int begin_pos = 10;

	/**
	 * Distance from the end of the text to a second kept space; a 25-character "-----END
	 * CERTIFICATE-----" footer with nothing after it has its space 17 from the end.
	 */
	private int end_pos = 17;

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		String clientCert = req.getHeader(this.header);
		// A non-blank header refreshes the session copy, so later requests in the same session
		// that lack the header still carry this certificate.
		if (clientCert != null && clientCert.trim().length() != 0)
			req.getSession().setAttribute("certString", clientCert);

		// Fall back to the certificate remembered in the session
		if (null == clientCert || clientCert.trim().length() == 0) {
			clientCert = (String) req.getSession().getAttribute("certString");
			if (null == clientCert || clientCert.trim().length() == 0) {
				chain.doFilter(request, response);
				return;
			}
		}

		// ISO8859-1 maps each char to one byte, so byte indexes match the string positions that
		// begin_pos and end_pos count.
		byte[] pemData = clientCert.getBytes("ISO8859-1");

		if (debug)
			writeX509Certificate("client.cer", pemData);

		byte[] decodeCert = decodeX509Certificate(pemData);

		ByteArrayInputStream bis = new ByteArrayInputStream(decodeCert);

		CertificateFactory cf = null;
		X509Certificate cert = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new IOException("Certificate convertion failed" + e);
		}

		X509Certificate[] certs = new X509Certificate[] { cert };
		request.setAttribute("javax.servlet.request.X509Certificate", certs);
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String tmpstr = config.getInitParameter("certificate_header_name");
		if (tmpstr != null)
			header = tmpstr;
		tmpstr = config.getInitParameter("certificate_begin_position");
		if (tmpstr != null)
			begin_pos = Integer.valueOf(tmpstr);
		tmpstr = config.getInitParameter("certificate_end_position");
		if (tmpstr != null)
			end_pos = Integer.valueOf(tmpstr);

		tmpstr = config.getInitParameter("debug");
		if (tmpstr != null)
			debug = Boolean.valueOf(tmpstr);
	}

	/**
	 * Every other space becomes a newline, rebuilding PEM lines from a header whose line breaks
	 * were flattened into spaces.
	 */
	private byte[] decodeX509Certificate(byte[] pemCert)

	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = pemCert.length;
		for (int i = 0; i < len; i++) {

			if (pemCert[i] != 0x20)

			{
				out.write(pemCert[i]);
			}
			// Don't make changes for these blank
			else if (!(i == begin_pos || i == len - end_pos))

			{
				out.write('\n');
			}

			else {
				out.write(pemCert[i]);
			}
		}

		return out.toByteArray();
	}

	private void writeX509Certificate(String filename, byte[] certificate) {

		try {

			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(certificate);
			fos.close();
		} catch (Exception e) {
			System.out.println("Failed to write certificate " + e);
		}
	}
}
