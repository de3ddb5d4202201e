/*
 * Client side of a Kerberos handshake over the socket handed to Authenticator. It sends a request
 * byte, reads a service name and runs a GSS-API context exchange with the supplied credential. It
 * then reads a reply object. A Throwable in the reply is rethrown as its own type where possible,
 * and any other reply is returned.
 */
package com.fensalor.security;

import java.io.IOException;
import java.net.Socket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

final class Krb5ClientAuthenticator extends Authenticator {

    Krb5ClientAuthenticator(Socket s) throws IOException {
	super(s);
    }

    Object authenticate(GSSCredential cred) throws IOException, AuthenticationException {
	GSSContext ctx = null;
	Object ret =null;
	try {
	    out.writeByte(KRB5_REQUEST);
	    out.flush();
	    if (in.readByte() != KRB5_REQUEST) {
		throw new IOException("protocol problem");
	    }
	    String serviceName = readUTF();
	    // A null service name from the peer is treated as Kerberos being turned off on that side.
	    if (serviceName == null) {
		throw new AuthenticationException("Kerberos authentication is disabled");
	    }
	    Oid krb5Oid  = new Oid("1.2.840.113554.1.2.2");
	    GSSManager gm = GSSManager.getInstance();
	    GSSName gn = gm.createName(serviceName, null);
	    ctx = gm.createContext(gn, krb5Oid, cred, GSSContext.DEFAULT_LIFETIME);
	    ctx.requestMutualAuth(true);
	    ctx.requestConf(true);
	    ctx.requestInteg(true);
	    byte[] token = new byte[0];
	    int msgType;
	    // Each round passes the peer's last token (empty on the first round) to initSecContext and
	    // sends any output. The loop stops when the peer sends anything other than KRB5_TOKEN or
	    // the context is established, so an established context followed by another KRB5_TOKEN
	    // ends in the REPLY check's IOException.
	    while (true) {
		byte[] request = ctx.initSecContext(token,0,token.length);
		if(request != null) {
		    out.writeByte(KRB5_TOKEN);
		    writeBytes(request);
		    out.flush();
		}
		msgType = in.readByte();
		if(msgType != KRB5_TOKEN || ctx.isEstablished())
		    break;
		token = readBytes();
	    }
	    if(msgType != REPLY) {
		throw new IOException("protocol problem");
	    }
	    ret = readObject();
	    // If the context is not established, only a Throwable reply is accepted.
	    if(!ctx.isEstablished() && !(ret instanceof Throwable)) {
		throw new IOException("protocol problem");
	    }
	} catch(GSSException e) {
		throw new AuthenticationException(e.getMessage());
	} catch(IOException e) {
	    throw e;
	} catch(Exception e) {
	    throw new IOException("unexpected error: "+e);
	} finally {
	    if(ctx != null) {
		try {
		    ctx.dispose();
		} catch(GSSException e) {
		}
	    }
	}
	if(ret instanceof Throwable) {
	    if(ret instanceof IOException)
		throw (IOException) ret;
	    if(ret instanceof AuthenticationException)
		throw(AuthenticationException)ret;
	    if(ret instanceof RuntimeException)
		throw (RuntimeException) ret;
	    if(ret instanceof Error)
		throw (Error) ret;
	    throw new IOException("Unexpected error: " + ret);
	}
	return ret;
    }
}
