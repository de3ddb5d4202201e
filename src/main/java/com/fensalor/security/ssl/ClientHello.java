/*
 * Models the client hello handshake message: version, 32 random bytes, session id, offered suite
 * codes and compression methods. Outgoing messages are built by one of the two value constructors
 * and serialized by writeBody; incoming ones are parsed by readBody through the inherited stream
 * constructor. getBodyLength must agree with writeBody byte for byte, since Handshake writes it as
 * the 24-bit length ahead of the body.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

final
class ClientHello extends Handshake {

    short version;

    byte[] random;

    SessionId sessionId;

    short[] cipherSuites;

    byte[] compressionMethods;


    // generate ClientHello message body.


    ClientHello(final short version, final short[] cipherSuites, final SessionId sessionId
                , final SecureRandom secureRandom) {
        this.version = version;
        this.random = new byte[32];
        // Fills all 32 bytes, then the first four are overwritten with the seconds since the epoch
        // in big-endian order, e.g. seconds 0x12345678 give bytes 12 34 56 78.
        secureRandom.nextBytes(random);

        //set the GMT time in random[0..3]
        final int sec= (int)(System.currentTimeMillis() / 1000);
        random[0] = (byte)((sec >> 24) & 0xFF);
        random[1] = (byte)((sec >> 16) & 0xFF);
        random[2] = (byte)((sec >>  8) & 0xFF);
        random[3] = (byte)((sec >>  0) & 0xFF);

        // A null session id is replaced by a new SessionId so that getBodyLength and writeBody can
        // call it.
        this.sessionId = sessionId != null ? sessionId : new SessionId();
        this.cipherSuites = cipherSuites;
        this.compressionMethods = new byte[] {0};   // only support NULL for now
    }

    /**
     * Stores the given random and session id without copying or substituting a default, so
     * sessionId must not be null before the length is taken or the message is written.
     */
    ClientHello(final short version, final short[] cipherSuites, final SessionId sessionId
                , final byte[] random) {
        this.version = version;
        this.random = random;

        this.sessionId = sessionId;
        this.cipherSuites = cipherSuites;
        this.compressionMethods = new byte[] {0};   // only support NULL for now
    }

    ClientHello(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.CLIENT_HELLO;
    }

    /**
     * Each variable part counts a length prefix plus its bytes; an empty session id, 9 suites and
     * one compression method give 2+32+1+0+2+18+1+1 = 57.
     */
    int getBodyLength() {
        return
            2 +                                     // version
            32 +                                    // random
            1 + sessionId.length() +                // sessionId
            2 + 2 * cipherSuites.length +           // cipherSuites
            1 + compressionMethods.length ;         // compressionMethods
    }
	
    void readBody(final InputStream inputStream, final int msglen) throws IOException {
        // version
        version = (short)read16bit(inputStream);
	
        // random
        random = new byte[32];
        readFully(inputStream, random);
	
        // sessionId
        sessionId = new SessionId(inputStream);

        // cipherSuites
        final int cipherSuitesLen = read16bit(inputStream) / 2;
        // The wire length is in bytes, two per suite, so 18 bytes become 9 codes.
        cipherSuites = new short[cipherSuitesLen];
        for(int i=0; i< cipherSuitesLen; ++i) {
            cipherSuites[i] = (short)read16bit(inputStream);
        }

        //compressionMethods
        compressionMethods = readByteArray(inputStream);

        // skip any extensions that follow the compression methods
        final int remaining = msglen - getBodyLength();
        // Whatever the declared length holds beyond the parsed fields is read and dropped, e.g.
        // msglen 70 with a 57-byte body skips 13 bytes, so the stream stays aligned for the next
        // message.
        if(remaining > 0) {
            readFully(inputStream, new byte[remaining]);
        }
    }


    /**
     * Field order must match readBody and getBodyLength; nothing is written after the compression
     * methods.
     */
    void writeBody(final OutputStream outputStream) throws IOException {
        // version
        write16bit(outputStream,version);

        // random
        outputStream.write(random);

        // sessionId
        sessionId.write(outputStream);

        // cipher_suites
        write16bit(outputStream, 2 * cipherSuites.length);
        for(int i=0; i<cipherSuites.length; ++i) {
            write16bit(outputStream, cipherSuites[i]);
        }

        // compressionMethods
        writeByteArray(outputStream, compressionMethods);
    }

    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer("client_hello:");
        stringBuffer.append("\n  Version: ").append(Hex.shortToHexString(version));
        stringBuffer.append("\n  Random: ").append(Hex.toHexString(random));
        stringBuffer.append("\n  Session ID: ").append(sessionId.toString());
        stringBuffer.append("\n  Cipher Suites: ");
        for(int i=0; i<cipherSuites.length; ++i) {
            stringBuffer.append("\n    ");
            // The cast sign-extends, so codes above 0x7fff turn negative, miss the table and are
            // printed in hex instead of by name.
            final CipherSpec cipherSuite = CipherSpec.getInstance((int)cipherSuites[i]);
            if(cipherSuite != null) {
                stringBuffer.append(cipherSuite.toString());
            }
            else {
                stringBuffer.append(Hex.intToHexString(cipherSuites[i]));
            }
        }
        stringBuffer.append("\n  Compression Methods: ");
        for(int i=0; i<compressionMethods.length; ++i) {
            if(i > 0) {
                stringBuffer.append(", ");
            }
            stringBuffer.append(Integer.toString((int)compressionMethods[i]));
        }

        return stringBuffer.toString();
    }
}
