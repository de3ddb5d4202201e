package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * SASL PLAIN client: the initial response is authz-id \u0000 authn-id \u0000 password,
 * the user name and password asked from the callback handler.
 */
public class PlainSaslClient implements SaslClient {
    private boolean completed;
    private String authorizationID;
    private CallbackHandler cbh;
    private static byte SEPARATOR = 0;

    /**
     * create a Plain Client
     * @param authorizationID the possibly null authorization id.
     * @param cbh the handler asked for the user name and password.
     */
    public PlainSaslClient(String authorizationID, CallbackHandler cbh) {
        this.authorizationID = authorizationID;
        this.cbh = cbh;
    }

    /**
     * @return "PLAIN"
     */
    @Override
    public String getMechanismName() {
        return "PLAIN";
    }

    /**
     * @return true, PLAIN sends its response first
     */
    @Override
    public boolean hasInitialResponse() {
        return true;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if (completed) {
            throw new IllegalStateException("PLAIN: authentication ALREADY completed");
        }

        completed = true; //  PLAIN mechanism can NOT do multiround

        NameCallback nameCallback = new NameCallback("PLAIN authentication id: ");
        PasswordCallback passwordCallback = new PasswordCallback("PLAIN password: ", false);
        try {
            cbh.handle(new Callback[] { nameCallback, passwordCallback });
        } catch (IOException e) {
            throw new SaslException("PLAIN: can NOT get the authentication id and password", e);
        } catch (UnsupportedCallbackException e) {
            throw new SaslException("PLAIN: can NOT get the authentication id and password", e);
        }

        char[] password = passwordCallback.getPassword();
        passwordCallback.clearPassword();
        try {
            byte[] authzidArray = authorizationID == null ? new byte[0] : authorizationID.getBytes("UTF-8");
            String authenticateID = nameCallback.getName();
            byte[] authnidArray = authenticateID == null ? new byte[0] : authenticateID.getBytes("UTF-8");
            byte[] passwordArray = password == null ? new byte[0] : new String(password).getBytes("UTF-8");

            byte[] response = new byte[authzidArray.length + authnidArray.length + passwordArray.length + 2];
            System.arraycopy(authzidArray, 0, response, 0, authzidArray.length);
            response[authzidArray.length] = SEPARATOR;
            System.arraycopy(authnidArray, 0, response, authzidArray.length + 1, authnidArray.length);
            response[authzidArray.length + 1 + authnidArray.length] = SEPARATOR;
            System.arraycopy(passwordArray, 0, response, authzidArray.length + authnidArray.length + 2,
                    passwordArray.length);

            // 用过的元素内容全部清零
            for (int i = 0; i < passwordArray.length; i++) {
                passwordArray[i] = 0;
            }
            return response;
        } catch (UnsupportedEncodingException e) {
            throw new SaslException("PLAIN: can NOT get UTF-8 encoding of ids", e);
        } finally {
            if (password != null) {
                for (int i = 0; i < password.length; i++) {
                    password[i] = 0;
                }
            }
        }
    }

    @Override
    public boolean isComplete() {
        return completed;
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
