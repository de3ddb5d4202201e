package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.Security;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class PlainSaslServer implements SaslServer {
    private boolean completed;
    private String authorizationID;
    private static byte SEPARATOR = 0; //字节 \u0000 作为分隔符

    private static final Logger logger = Logger
            .getLogger(PlainSaslServer.class.getName());

    /**
     * create a Plain Server
     */
    public PlainSaslServer() {
    }

    /**
     * @return "PLAIN"
     */
    @Override
    public String getMechanismName() {
        return "PLAIN";
    }

    /**
     * 解析正文，其中有两个byte类型的0作为分隔符，依次解析出authz-id、authn-id和password。
     * response format:
     * 　　　　　 +---------------+
     * 　　　　　 | authz-id      |
     * 　　　　　 +---------------+
     * 　　　　　 | \u0000            |
     * 　　　　　 +---------------+
     * 　　　　　 | authn-id      |
     * 　　　　　 +---------------+
     * 　　　　　 | \u0000            |
     * 　　　　　 +---------------+
     * 　　　　　 | passwd        |
     * 　　　　　 +---------------+
     *
     *
     */
    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException {

        if (completed) {
            throw new IllegalStateException("PLAIN: authentication ALREADY completed");
        }

        completed = true; //  PLAIN mechanism can NOT do multiround

        int firstSeparatorIndex = 0;
        int secondSeparatorIndex = 0;
        boolean foundFirstSeparator = false;
        boolean foundSecondSeparator = false;

        for (int i = 0; i < response.length; i++) {
            if (response[i] == SEPARATOR) { //检查到\u0000
                if (!foundFirstSeparator) {
                    firstSeparatorIndex = i;
                    foundFirstSeparator = true;
                } else if (!foundSecondSeparator) {
                    secondSeparatorIndex = i;
                    foundSecondSeparator = true;
                }
            }
        }

        if (!foundSecondSeparator) {
            throw new SaslException("PLAIN: response must contain two separators");
        }

        int authzidLength = firstSeparatorIndex;
        int authnidLength = secondSeparatorIndex - firstSeparatorIndex - 1;
        int passwordLength = response.length - secondSeparatorIndex - 1;

        byte[] authzidArray = new byte[authzidLength];
        byte[] authnidArray = new byte[authnidLength];
        byte[] passwordArray = new byte[passwordLength];

        System.arraycopy(response, 0, authzidArray, 0, authzidLength);
        System.arraycopy(response, firstSeparatorIndex + 1, authnidArray, 0, authnidLength);
        System.arraycopy(response, secondSeparatorIndex + 1, passwordArray, 0, passwordLength);

        String authenticateID, password;

        try {
            authenticateID = new String(authnidArray, "UTF-8");
            password = new String(passwordArray, "UTF-8");

            // 用过的元素内容全部清零
            for (int i = 0; i < passwordArray.length; i++) {
                passwordArray[i] = 0;
            }
            passwordArray = null;

            // 如果authz-id为空，那么authorization id就用authentication id
            // authz-id不为空时，必须与authentication id一致
            if (authzidArray.length == 0) {
                authorizationID = authenticateID;
            } else {
                String requestedID = new String(authzidArray, "UTF-8");
                if (!requestedID.equals(authenticateID)) {
                    throw new SaslException("PLAIN: authorization id does NOT match authentication id");
                }
                authorizationID = requestedID;
            }

        } catch (UnsupportedEncodingException e) {
            throw new SaslException("PLAIN: can NOT get UTF-8 encoding of ids", e);
        }

        try {
            Principal user = Security.getSecurityController().logonUser(authenticateID,
                    password == null ? new char[0] : password.toCharArray()).getUserPrincipal();
            if (logger.isLoggable(Level2.DEBUG)) {
                logger.log(Level2.DEBUG, "Authenticated: " + user);
            }

            return null;
            // 如果authenticateID/password不匹配，Security.getSecurityController().logonUser(...)就抛出异常AuthenticationException

        } catch (RemoteException re) {
            throw new SaslException("PLAIN: Authentication FAILED! Invalid username/password!", re);
        } catch (AuthenticationException ae) {
            throw new SaslException("PLAIN: Authentication FAILED! Invalid username/password!", ae);
        }
    }

    @Override
    public String getAuthorizationID() {
        return authorizationID;
    }

    /**
     * @return auth
     */
    @Override
    public Object getNegotiatedProperty(String propName) {
        if (completed) {
            if (propName.equals("javax.security.sasl.qop")) {
                return "auth";
            } else {
                return null;
            }
        } else {
            throw new IllegalStateException("PLAIN: authentication NOT completed");
        }
    }

    @Override
    public boolean isComplete() {
        return completed;
    }

    @Override
    public byte[] unwrap(byte[] incomingData, int offset, int len) throws SaslException {
        if (completed) {
            throw new IllegalStateException("PLAIN: this mechanism supports " + "NEITHER integrity NOR privacy");
        } else {
            throw new IllegalStateException("PLAIN: authentication NOT completed");
        }
    }

    @Override
    public byte[] wrap(byte[] outgoingData, int offset, int len) throws SaslException {
        if (completed) {
            throw new IllegalStateException("PLAIN: this mechanism supports " + "NEITHER integrity NOR privacy");
        } else {
            throw new IllegalStateException("PLAIN: authentication NOT completed");
        }
    }

    @Override
    public void dispose() throws SaslException {
    }

}
