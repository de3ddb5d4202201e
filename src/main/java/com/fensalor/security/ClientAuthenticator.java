/*
 * Runs the digest-based password login from the client. It sends REQUEST with the user id. If the
 * server answers CHALLENGE, it returns an MD5 digest over the user id, the challenge and the
 * password, so the password itself is never sent. It then expects REPLY and reads one serialized
 * object as the result.
 */
package com.fensalor.security;

import com.fensalor.security.auth.login.PasswordCredential;

import java.io.IOException;
import java.net.Socket;

final class ClientAuthenticator
    extends Authenticator
{
    ClientAuthenticator(Socket socket)
        throws IOException
    {
        super(socket);
    }

    Object authenticate(String userid, PasswordCredential credential)
        throws IOException, AuthenticationException
    {
        Password password = new Password(credential.getPassword());
        Object result;
        try {
            out.writeByte(REQUEST);
            writeUTF(userid);
            out.flush();

            // The server may skip the challenge and answer REPLY at once.
            byte code = in.readByte();
            if (code == CHALLENGE) {
                byte[] challenge = readBytes();
                byte[] digest = computeDigest(userid, password.getBytes(), challenge);
                out.writeByte(CHALLENGE);
                writeBytes(digest);
                out.flush();
                code = in.readByte();
            }

            if (code != REPLY) {
                throw new IOException("protocol problem");
            }

            result = readObject();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("unexpected error: " + ex);
        }

        // The server reports a failure by sending a Throwable as the result. Known kinds are
        // rethrown as themselves, and any other checked Throwable becomes an IOException.
        if (result instanceof Throwable) {
            if (result instanceof IOException) {
                throw (IOException)result;
            } else if (result instanceof AuthenticationException) {
                throw (AuthenticationException)result;
            } else if (result instanceof RuntimeException) {
                throw (RuntimeException)result;
            } else if (result instanceof Error) {
                throw (Error)result;
            } else {
                throw new IOException("unexpected error: " + result);
            }
        }

        return result;
    }
}
