/*
 * Models an SSL/TLS alert record as a level byte followed by a description byte. An alert can be
 * built from values for sending or parsed from a stream, and writeContent writes the same two
 * bytes back in the same order. toString turns both codes into readable names and falls back to
 * "unknown" for values not listed. Levels and descriptions are stored as plain ints and are not
 * checked against the listed codes.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Alert extends SSLMessage {

    /**
     * Alert levels; any other level value prints as unknown.
     */
    final static int WARNING                    = 0x01;
    final static int FATAL                      = 0x02;

    /**
     * Description codes; toString maps each to its name, e.g. 0x28 prints as handshake_failure.
     */
    final static int CLOSE_NOTIFY               = 0x00;
    final static int UNEXPECTED_MESSAGE         = 0x0a;
    final static int BAD_RECORD_MAC             = 0x14;
    final static int DECRYPTION_FAILED          = 0x15;
    final static int RECORD_OVERFLOW            = 0x16;
    final static int DECOMPRESSION_FAILURE      = 0x1e;
    final static int HANDSHAKE_FAILURE          = 0x28;
    final static int NO_CERTIFICATE             = 0x29;
    final static int BAD_CERTIFICATE            = 0x2a;
    final static int UNSUPPORTED_CERTIFICATE    = 0x2b;
    final static int CERTIFICATE_REVOKED        = 0x2c;
    final static int CERTIFICATE_EXPIRED        = 0x2d;
    final static int CERTIFICATE_UNKNOWN        = 0x2e;
    final static int ILLEGAL_PARAMETER          = 0x2f;
    final static int UNKNOWN_CA                 = 0x30;
    final static int ACCESS_DENIED              = 0x31;
    final static int DECODE_ERROR               = 0x32;
    final static int DECRYPT_ERROR              = 0x33;
    final static int EXPORT_RESTRICTION         = 0x3c;
    final static int PROTOCOL_VERSION           = 0x46;
    final static int INSUFFICIENT_SECURITY      = 0x47;
    final static int INTERNAL_ERROR             = 0x50;
    final static int USER_CANCELED              = 0x5a;
    final static int NO_RENEGOTIATION           = 0x64;

    /**
     * Raw level and description codes as given or read; they are not validated.
     */
    int level;
    int description;

    /**
     * Builds an alert to send, e.g. new Alert(WARNING, CLOSE_NOTIFY).
     */
    Alert(int level,int description) {
        this.level       = level;
        this.description = description;
    }

    /**
     * Reads two bytes, level first, in the order writeContent emits them.
     */
    Alert(InputStream in) throws IOException {
        level       = read8bit(in);
        description = read8bit(in);
    }

    /**
     * Record content type for alerts.
     */
    int getContentType() {
        return ALERT;
    }

    /**
     * Fixed two-byte body: one level byte and one description byte.
     */
    int getContentLength() {
        return 2;
    }

    /**
     * Writes level then description, mirroring the stream constructor so that a written alert
     * reads back with the same codes.
     */
    void writeContent(OutputStream out) throws IOException {
        write8bit(out,level);
        write8bit(out,description);
    }

    /**
     * Builds "alert: " followed by the level word and the description name, e.g. level 2 with
     * description 0x14 gives "alert: fatal bad_record_mac"; unlisted values give "unknown" in
     * either part.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer("alert: ");

        switch(level) {
          case WARNING:
            buff.append("warning ");
            break;
          case FATAL:
            buff.append("fatal ");
            break;
          // Keeps the trailing space so an unknown level is still separated from the description.
          default:
            buff.append("unknown ");
        }

        // Each case appends the lowercase name of its code and breaks, so exactly one name is
        // added.
        switch(description) {
          case CLOSE_NOTIFY:
            buff.append("close_notify");
            break;
          case UNEXPECTED_MESSAGE:
            buff.append("unexpected_message");
            break;
          case BAD_RECORD_MAC:
            buff.append("bad_record_mac");
            break;
          case DECRYPTION_FAILED:
            buff.append("decryption_failed");
            break;
          case RECORD_OVERFLOW:
            buff.append("record_overflow");
            break;
          case DECOMPRESSION_FAILURE:
            buff.append("decompression_failure");
            break;
          case HANDSHAKE_FAILURE:
            buff.append("handshake_failure");
            break;
          case NO_CERTIFICATE:
            buff.append("no_certificate");
            break;
          case BAD_CERTIFICATE:
            buff.append("bad_certificate");
            break;
          case UNSUPPORTED_CERTIFICATE:
            buff.append("unsupported_certificate");
            break;
          case CERTIFICATE_REVOKED:
            buff.append("certificate_revoked");
            break;
          case CERTIFICATE_EXPIRED:
            buff.append("certificate_expired");
            break;
          case CERTIFICATE_UNKNOWN:
            buff.append("certificate_unknown");
            break;
          case ILLEGAL_PARAMETER:
            buff.append("illegal_parameter");
            break;
          case UNKNOWN_CA:
            buff.append("unknown_ca");
            break;
          case ACCESS_DENIED:
            buff.append("access_denied");
            break;
          case DECODE_ERROR:
            buff.append("decode_error");
            break;
          case DECRYPT_ERROR:
            buff.append("decrypt_error");
            break;
          case EXPORT_RESTRICTION:
            buff.append("export_restriction");
            break;
          case PROTOCOL_VERSION:
            buff.append("protocol_version");
            break;
          case INSUFFICIENT_SECURITY:
            buff.append("insufficient_security");
            break;
          case INTERNAL_ERROR:
            buff.append("internal_error");
            break;
          case USER_CANCELED:
            buff.append("user_canceled");
            break;
          case NO_RENEGOTIATION:
            buff.append("no_renegotiation");
            break;
          // Unlisted codes, including ones received from a peer, print as unknown instead of
          // failing.
          default:
            buff.append("unknown");
        }

        return buff.toString();
    }
}
