/*
 * Portable interceptor that carries caller identity across CORBA calls, on both the client and
 * server side. When a request is sent, it attaches a private context holding the controller's
 * encoded access token. For remote targets it also attaches a CSIv2 SAS EstablishContext built
 * from the mechanism list in the target's IOR: either a GSSUP username/password token or an
 * identity token, with the other field left empty or absent. When a request arrives, it decodes
 * those contexts, falling back to the SSL peer certificate chain, and makes the controller
 * impersonate the result until a send_reply, send_exception or send_other hook reverts it.
 */
package com.fensalor.security;

import com.fensalor.client.ClientContainer;
import com.fensalor.corba.RequestInfoHook;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.net.Socket;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.GSS_NT_ExportedNameHelper;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTDistinguishedName;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.ITTX509CertChain;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSI.X501DistinguishedNameHelper;
import org.omg.CSI.X509CertificateChainHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Extends LocalObject because portable interceptors are locality-constrained objects registered
 * with the ORB, not remote servants.
 */
public class RequestInterceptor extends LocalObject
                                implements ClientRequestInterceptor, 
                                           ServerRequestInterceptor {
    /**
     * Supplies the access token, credentials, logon, impersonation and the ORB used to create Any
     * values.
     */
    private SecurityController controller;
    /**
     * Converts between Any values and the CDR byte arrays stored in service contexts and tagged
     * components.
     */
    private Codec codec;
    /**
     * Maps request info to the socket it travels on, so TLS client authentication and peer
     * certificates can be inspected.
     */
    private RequestInfoHook rihook;

    /**
     * Context id under which SAS messages are sent: EstablishContext on requests,
     * CompleteEstablishContext or ContextError on replies.
     */
    static final int SECURITY_ATTRIBUTE_SERVICE_CONTEXT = 15;
    /**
     * Context id for the controller's own access token, which receiveSecurityContext reads back.
     */
    static final int SECURITY_SERVICE_CONTEXT = 99;
    /**
     * Major status codes placed in a ContextError reply by addContextError.
     */
    static final int INVALID_EVIDENCE = 1;
    static final int INVALID_MECHANISM = 2;
    static final int CONFLICT_EVIDENCE = 3;
    static final int NO_CONTEXT = 4;

    public RequestInterceptor(SecurityController controller, Codec codec) {
        this.controller = controller;
        this.codec = codec;
        rihook = RequestInfoHook.getInstance();
    }

    public String name() { return getClass().getName(); }
    public void destroy() {}

    /**
     * The private token context is added first and the SAS context second; each is skipped
     * independently when it has nothing to send.
     */
    public void send_request(ClientRequestInfo ri) {
        sendSecurityContext(ri);
        sendSASContext(ri);
    }

    public void send_poll(ClientRequestInfo ri) {}
    public void receive_reply(ClientRequestInfo ri) {}
    public void receive_exception(ClientRequestInfo ri) {}
    public void receive_other(ClientRequestInfo ri) {}

    private void sendSecurityContext(ClientRequestInfo ri) {
        ObjectImpl obj = (ObjectImpl)ri.effective_target();
        AccessToken cred = (AccessToken)controller.getAccessToken();
        // Without an access token no private context is sent, so the server's
        // get_request_service_context raises BAD_PARAM and receiveSecurityContext yields null.
        if (cred == null) {
            return;
        }
        ServiceContext sc = new ServiceContext();
        sc.context_id = SECURITY_SERVICE_CONTEXT;
        // A local target gets an empty payload, which receiveSecurityContext reads as "use the
        // controller's current security context" instead of decoding a token.
        if (obj._is_local()) {
            sc.context_data = new byte [0];
        }
        else {
            sc.context_data = cred.getEncoded();
        }
        // The true flag replaces any context with the same id that an earlier interceptor already
        // added.
        ri.add_request_service_context(sc, true);
    }

    private void sendSASContext(ClientRequestInfo ri) {
        ObjectImpl obj = (ObjectImpl)ri.effective_target();
        // Calls to local objects carry no SAS context, because identity is already shared through
        // the private context.
        if (obj._is_local()) {
            return;
        }
        CompoundSecMech[] csml = getSecurityMechanisms(ri);
        // A null list means the IOR has no decodable CSI mechanism list, so the target does not
        // expect SAS.
        if (csml == null || csml.length == 0) {
            return;
        }
        boolean clsas = isClientAuthOccurred(ri);
        boolean client_app = isAppClient();
        byte[] cat = null;
        IdentityToken it = null;
        // An application client sends a GSSUP token only when some mechanism supports client
        // authentication and TLS has not already authenticated it with a certificate.
        if (client_app) {
            // ASC in application client.
            if (clsas) {
                return;
            }
            // When several mechanisms are listed, the first GSSUP mechanism that allows client
            // authentication decides the token.
            cat = createClientAuthenticationToken(csml, false);
        }
        else {
            // ASC in server.
            cat = createClientAuthenticationToken(csml, true);
            if (cat == null) {
                it = createIdentityToken(csml);
            }
            if ((cat == null) && (it == null) && clsas) {
                cat = createClientAuthenticationToken(csml, false);
            }
        }
        if ((cat == null) && (it == null)) {
            return;
        }
        // EstablishContext needs both fields, so a missing token becomes an empty array and a
        // missing identity becomes ITTAbsent.
        if (cat == null) {
            cat = new byte[0];
        }
        if (it == null) {
            it = new IdentityToken();
            it.absent(true);
        }
        AuthorizationElement[] ase = new AuthorizationElement[0];
        // A client_context_id of 0 asks for a stateless exchange, and no authorization elements
        // are sent.
        EstablishContext ec = new EstablishContext(0, ase, it, cat);
        SASContextBody scb = new SASContextBody();
        scb.establish_msg(ec);
        byte[] data = null;
        try {
            Any any = controller.orb().create_any();
            SASContextBodyHelper.insert(any, scb);
            data = codec.encode_value(any);
        }
        catch (Exception e) {
            throw new INTERNAL();
        }
        ServiceContext sc = new ServiceContext();
        sc.context_id = SECURITY_ATTRIBUTE_SERVICE_CONTEXT;
        sc.context_data = data;
        ri.add_request_service_context(sc, false);
    }

    private CompoundSecMech[] getSecurityMechanisms(ClientRequestInfo ri) {
        TaggedComponent tc = null;        
	try {
            // get_effective_component raises BAD_PARAM when the profile lacks the component; that
            // case and any decode failure are caught, giving null.
            tc = ri.get_effective_component(TAG_CSI_SEC_MECH_LIST.value);
	    CompoundSecMechList csm = CompoundSecMechListHelper.extract(
			codec.decode_value(tc.component_data, CompoundSecMechListHelper.type()));
            return csm.mechanism_list;
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * True only when the request socket is an SSLSocket whose session sent local certificates,
     * meaning this side authenticated by certificate. A plain or null socket gives false.
     */
    private boolean isClientAuthOccurred(ClientRequestInfo ri) {
        Socket socket = rihook.getSocket(ri);
        if (!(socket instanceof SSLSocket)) {
            return false;
        }
        SSLSocket sslSocket = (SSLSocket)socket;
        if (sslSocket.getSession().getLocalCertificates() == null) {
            return false;
        }
        return true;
    }

    /**
     * No current invocation, or a ClientContainer invocation, counts as an application client; any
     * other invocation is treated as running inside a server.
     */
    private boolean isAppClient() {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null) {
            return true;
        }
        if (inv instanceof ClientContainer) {
            return true;
        }
        return false;
    }

    private byte[] createClientAuthenticationToken(CompoundSecMech[] csml, boolean server_side) {
        for (int i = 0; i < csml.length; i++) {
            AS_ContextSec as = csml[i].as_context_mech;
            // On the server path only mechanisms that require client authentication qualify; on
            // the client path supporting it is enough.
            short options = (server_side) ? as.target_requires : as.target_supports;
            if ((options & EstablishTrustInClient.value) == 0) {
                continue;
            }
            // Only GSSUP mechanisms qualify, because the token built below is a GSSUP
            // InitialContextToken.
            if (!GSSUtil.getOID(as.client_authentication_mech).equals(GSSUtil.GSSUP_MECH_OID)) {
                continue;
            }
            // The target name from the IOR goes into the token so the receiving side gets the name
            // it advertised.
            byte[] sn = as.target_name;
            // A PasswordCredential in the current subject takes precedence. If neither the subject
            // nor the controller has one, the method returns null at once without trying later
            // mechanisms.
            Object o = Security.getSubjectCredential(PasswordCredential.class);
            if (o == null) {
                o = controller.getCredential();
                if (!(o instanceof PasswordCredential)) {
                    return null;
                }
            }
            try {
                PasswordCredential pc = (PasswordCredential)o;
                byte[] un = pc.getUserName().getBytes("UTF8");
                byte[] pw = new String(pc.getPassword()).getBytes("UTF8");
                InitialContextToken ict = new InitialContextToken(un, pw, sn);
                Any any = controller.orb().create_any();
                InitialContextTokenHelper.insert(any, ict);
                byte[] data = codec.encode_value(any);
                // The CDR-encoded InitialContextToken is wrapped in GSS token framing tagged with
                // the GSSUP OID; getPasswordCredential removes that framing on the server.
                return GSSUtil.getGSSToken(GSSUtil.GSSUP_MECH_OID, data);
            }
            catch (Exception e) {
                // Any encoding failure reads to the caller as "no token".
                return null;
            }
        }
        return null;
    }

    private IdentityToken createIdentityToken(CompoundSecMech[] csml) {
        SecurityContext sc = controller.getSecurityContext();
        for (int i = 0; i < csml.length; i++) {
            SAS_ContextSec sas = csml[i].sas_context_mech;
            // Identity assertion is possible when the target either requires or supports it.
            int options = sas.target_requires | sas.target_supports;
            if ((options & IdentityAssertion.value) == 0) {
                continue;
            }
            // The anonymous user is asserted only as ITTAnonymous. If the mechanism lacks that
            // type, the loop moves on to the next mechanism.
            if (Security.ANONYMOUS.equals(Security.getCurrentUser())) {
                if ((sas.supported_identity_types & ITTAnonymous.value) != 0) {
                    IdentityToken it = new IdentityToken();
                    it.anonymous(true);
                    return it;
                }
            }
            else {
                // Types are tried in a fixed order per mechanism: principal name (only for a
                // PrincipalImpl user), then X.509 chain, then distinguished name. The first
                // available type returns, and a builder's null result is returned as is.
                Principal p = null;
                if ((sas.supported_identity_types & ITTPrincipalName.value) != 0) {
                    p = Security.getCurrentUser();
                    if (p instanceof PrincipalImpl) {
                        return createPrincipalNameIdToken(p.getName());
                    }
                }
                if ((sas.supported_identity_types & ITTX509CertChain.value) != 0) {
                    // A CertPath in the subject wins; otherwise the controller's security context
                    // credential is used when it is a CertPath.
                    Object o = Security.getSubjectCredential(CertPath.class);
                    if (o == null && sc != null) {
                        o = sc.getCredential();
                    }
                    if (o instanceof CertPath) {
                        return createX509CertChainIdToken((CertPath)o);
                    }
                }
                if ((sas.supported_identity_types & ITTDistinguishedName.value) != 0) {
                    // An X500Principal in the subject wins; otherwise the security context's user
                    // principal is used when it is an X500Principal.
                    p = Security.getSubjectPrincipal(X500Principal.class);
                    if (p == null && sc != null) {
                        p = sc.getUserPrincipal();
                    }
                    if (p instanceof X500Principal) {
                        return createDistinguishedNameIdToken((X500Principal)p);
                    }
                }
            }
        }
        return null;
    }

    private IdentityToken createPrincipalNameIdToken(String user) {
        // Backslash and '@' are escaped with a backslash, so "a@b" becomes "a\@b"; getIdentity
        // removes this escaping on the server side.
        if (user.indexOf('\\') != -1 || user.indexOf('@') != -1) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < user.length(); i++) {
                char c = user.charAt(i);
                if (c == '\\' || c == '@') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            user = sb.toString();
        }
        try {
            byte[] sn = user.getBytes("UTF8");
            // The UTF-8 name is wrapped with the GSSUP OID in exported-name form, which
            // getIdentity unwraps with importName.
            byte[] cn = GSSUtil.exportName(GSSUtil.GSSUP_MECH_OID, sn);
            byte[] name = cn;
            Any any = controller.orb().create_any();
            GSS_NT_ExportedNameHelper.insert(any, name);
            byte[] data = codec.encode_value(any);
            IdentityToken it = new IdentityToken();
            it.principal_name(data);
            return it;
        }
        catch (Exception e) {}
        return null;
    }

    private IdentityToken createX509CertChainIdToken(CertPath cp) {
        try {
            // toArray throws ArrayStoreException if the path holds a non-X.509 certificate; the
            // catch below turns that into null.
            List<? extends java.security.cert.Certificate> l = cp.getCertificates();
            X509Certificate[] c = new X509Certificate[l.size()];
            l.toArray(c);
            DerOutputStream out = new DerOutputStream();
            DerValue[] d = new DerValue[c.length];
            for (int i = 0; i < c.length; i++) {
                d[i] = new DerValue(c[i].getEncoded());
            }
            // The chain is sent as one DER SEQUENCE of the certificates' encodings, in CertPath
            // order.
            out.putSequence(d);
            byte[] certChain = out.toByteArray();
            Any any = controller.orb().create_any();
            X509CertificateChainHelper.insert(any, certChain);
            byte[] data = codec.encode_value(any);
            IdentityToken it = new IdentityToken();
            it.certificate_chain(data);
            return it;
        }
        catch (Exception e) {}
        return null;
    }

    private IdentityToken createDistinguishedNameIdToken(X500Principal dn) {
        try {
            // The DER encoding of the X.500 name is used directly as the X501DistinguishedName
            // value.
            byte[] encoded = dn.getEncoded();
            Any any = controller.orb().create_any();
            X501DistinguishedNameHelper.insert(any, encoded);
            byte[] data = codec.encode_value(any);
            IdentityToken it = new IdentityToken();
            it.dn(data);
            return it;
        }
        catch (Exception e) {}
        return null;
    }
    
    /**
     * The private context is read first, and the SAS context may then override its token and
     * credential. The impersonation set here lasts until one of the send hooks below calls
     * revertToSelf.
     */
    public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
        SecurityContext sc = receiveSecurityContext(ri);
        sc = receiveSASContext(ri, sc);
        if (sc != null) {
            controller.impersonate(sc.getAccessToken(), sc.getCredential());
        }
        else {
            controller.impersonate(null, null);
        }
    }

    public void receive_request(ServerRequestInfo ri) {}
    public void send_reply(ServerRequestInfo ri){ 
       // Every reply path reverts, so the impersonation set for one request does not stay on the
       // thread for the next request.
       controller.revertToSelf();
    }
    public void send_exception(ServerRequestInfo ri) {
       controller.revertToSelf();
    }
    public void send_other(ServerRequestInfo ri) {
       controller.revertToSelf();
    }

    private SecurityContext receiveSecurityContext(ServerRequestInfo ri) {
        ServiceContext sc = null;
        try {
            // The ORB raises BAD_PARAM when the request has no such context; that case yields
            // null.
            sc = ri.get_request_service_context(SECURITY_SERVICE_CONTEXT);
        }
        catch (BAD_PARAM bp) {
            return null;
        }
        // Empty data marks a call from the same process, so the controller's current context is
        // reused and nothing is decoded.
        if (sc.context_data.length == 0) {
            return controller.getSecurityContext();
        }
        else {
            try {
                AccessToken cred = AccessToken.decode(sc.context_data);
                // A decoded token carries no credential; the SAS or TLS steps may add one.
                return new SecurityContext(cred, null);
            }
            catch (Exception e) {
                throw new INTERNAL();
            }
        }
    }

    private SecurityContext receiveSASContext(ServerRequestInfo ri,
                                                     SecurityContext sc) {
        ServiceContext s = null;
        AccessToken cred = null;
        Object obj = null;
        // Token and credential from the private context are the starting point; later steps
        // replace the credential and only fill the token when it is still null.
        if (sc != null) {
            cred = (AccessToken)sc.getAccessToken();
            obj = sc.getCredential();
        }
        try {
            s = ri.get_request_service_context(SECURITY_ATTRIBUTE_SERVICE_CONTEXT);
        }
        catch (BAD_PARAM bp) {}
        if (s != null) {
            SASContextBody scb = null;
	    try {
		scb = SASContextBodyHelper.extract(
			codec.decode_value(s.context_data, SASContextBodyHelper.type()));
	    }
	    catch (Exception e) {
	        throw new SecurityException("Received an invalid SAS message.");		
	    }
            // only an establish context message is accepted
            if (scb.discriminator() != MTEstablishContext.value) {
                throw new SecurityException("Received an invalid SAS message.");
            }
            EstablishContext ec = scb.establish_msg();
            // An empty client_authentication_token means the client sent only an identity
            // assertion.
            if (ec.client_authentication_token.length != 0) {
                PasswordCredential pc = getPasswordCredential(ec.client_authentication_token);
                if (pc == null) {
                    // A ContextError reply context is added before raising NO_PERMISSION so the
                    // client receives the CSIv2 status.
                    addContextError(ri, INVALID_MECHANISM);
                    throw new NO_PERMISSION();
                }
                SecurityContext new_ctx = null;
                try {
                    new_ctx = controller.logonUser(pc.getUserName(), pc.getPassword());
                }
                catch (AuthenticationException ae) {
                    addContextError(ri, INVALID_EVIDENCE);
                    throw new NO_PERMISSION();
                }
                catch (java.rmi.RemoteException re) {
                    throw new INTERNAL();
                }
                // A token already taken from the private context takes priority over the logon
                // token, but the credential always comes from the logon.
                if (cred == null) {
                    cred = (AccessToken)new_ctx.getAccessToken();
                }
                obj = new_ctx.getCredential();
            }
            // The sender fills an unused identity with ITTAbsent, so only real assertions are
            // handled here.
            if (ec.identity_token != null && ec.identity_token.discriminator() != ITTAbsent.value) {
                IdentityToken it = ec.identity_token;
                if (cred == null) {
                    // Without a token so far, a TLS client certificate may authenticate the
                    // asserting side.
                    SecurityContext tsc = getTransportSecurityContext(ri);
                    if (tsc != null) {
                        cred = (AccessToken)tsc.getAccessToken();
                    }
                }
                // A principal-name assertion is refused with INVALID_EVIDENCE unless the asserting
                // side has been authenticated by private token, GSSUP logon or certificate.
                if (cred == null && it.discriminator() == ITTPrincipalName.value) {
                    addContextError(ri, INVALID_EVIDENCE);
                    throw new NO_PERMISSION();
                }
                // Only principal-name tokens produce a context; other identity types leave the
                // token and credential as they were.
                SecurityContext isc = getIdentity(it);
                if (isc != null) {
                    cred = (AccessToken)isc.getAccessToken();
                    obj = isc.getCredential();
                }
            }
            // Every accepted EstablishContext is answered with a stateless
            // CompleteEstablishContext with context id 0 and an empty final token.
            CompleteEstablishContext cec = new CompleteEstablishContext(0, false, new byte[0]);
            SASContextBody scb2 = new SASContextBody();
            scb2.complete_msg(cec);
            ServiceContext s2 = createServiceContext(scb2);
            ri.add_reply_service_context(s2, false);
        }
        else {
            // Without a SAS context, the TLS peer chain supplies the credential and fills the
            // token if the private context gave none.
            sc = getTransportSecurityContext(ri);
            if (sc != null) {
                if (cred == null) {
                    cred = (AccessToken)sc.getAccessToken();
                }
                obj = sc.getCredential();
            }
        }
        // The result is never null, though both fields may be null when no source applied.
        return new SecurityContext(cred, obj);
    }

    private PasswordCredential getPasswordCredential(byte[] data) {
        // The GSS framing added by createClientAuthenticationToken is removed before the
        // InitialContextToken is decoded.
        byte[] gssToken = GSSUtil.getMechToken(GSSUtil.GSSUP_MECH_OID, data);
        InitialContextToken ict = null;
        try {
            ict = InitialContextTokenHelper.extract(
		codec.decode_value(gssToken, InitialContextTokenHelper.type()));
        }
        catch (Exception e) {
            throw new SecurityException("Invalid GSSUP token");
        }
        String user, password;
        try {
            user = new String(ict.username, "UTF8");
            password = new String(ict.password, "UTF8");
        }
        catch (Exception e) {
            throw new INTERNAL();
        }
        // Anything after the first '@' is dropped, so "bob@realm" logs on as "bob".
        int index = user.indexOf('@');
        if (index != -1) {
            user = user.substring(0, index);
        }
        return new PasswordCredential(user, password.toCharArray());
    }

    private SecurityContext getIdentity(IdentityToken it) {
        // only principal name identity tokens are supported
        if (it.discriminator() != ITTPrincipalName.value) {
            return null;
        }
        try {
            byte[] data = it.principal_name();
            byte[] exportedName = GSS_NT_ExportedNameHelper.extract(
		codec.decode_value(data, GSS_NT_ExportedNameHelper.type()));
            byte[] mechName = GSSUtil.importName(GSSUtil.GSSUP_MECH_OID, exportedName);
            String ins = new String(mechName, "UTF8");
            // Removes the escaping added by createPrincipalNameIdToken: each backslash is dropped
            // and the following character is kept, so "a\@b" becomes "a@b". A trailing backslash
            // is kept.
            if (ins.indexOf('\\') != -1) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < ins.length(); i++) {
                   char c = ins.charAt(i);
                   if (c == '\\' && i < ins.length() - 1) {
                       c = ins.charAt(++i);
                   }                    
                   sb.append(c);
                }
                ins = sb.toString();
            }
            // The asserted name becomes an impersonation token with no credential; any failure
            // along the way yields null.
            Object impt = controller.getImpersonateToken(ins);
            return new SecurityContext(impt, null);
        }
        catch (Exception e) {}
        return null;
    }

    private SecurityContext getTransportSecurityContext(ServerRequestInfo ri) {
        try {
            Socket socket = rihook.getSocket(ri);
            if (!(socket instanceof SSLSocket)) {
                return null;
            }
            SSLSocket sslSocket = (SSLSocket)socket;
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer sent no
            // certificate. That exception, a non-SSL socket and a failed logon all yield null.
            Certificate[] chain = sslSocket.getSession().getPeerCertificates();
            if (chain == null) {
                return null;
            }
            // The certificate chain is passed in place of a password, with a null user name.
            return controller.logonUser(null, chain);
        }
        catch (Exception e) {}
        return null;
    }

    private void addContextError(ServerRequestInfo ri, int code) {
        // Builds a ContextError with client context id 0, the given major code, minor code 1 and
        // an empty error token, and adds it as a reply context.
        ContextError ce = new ContextError(0, code, 1, new byte[0]);
        SASContextBody scb = new SASContextBody();
        scb.error_msg(ce);
        ServiceContext service = createServiceContext(scb);
        ri.add_reply_service_context(service, false);
    }

    /**
     * Shared encoder for SAS reply bodies; an encoding failure becomes CORBA INTERNAL.
     */
    private ServiceContext createServiceContext(SASContextBody scb) {
        ServiceContext service = new ServiceContext();
        service.context_id = SECURITY_ATTRIBUTE_SERVICE_CONTEXT;
        try {
            Any any = controller.orb().create_any();
            SASContextBodyHelper.insert(any, scb);
            service.context_data = codec.encode_value(any);
            return service;
        }
        catch (Exception e) {
            throw new INTERNAL();
        }
    }
}
