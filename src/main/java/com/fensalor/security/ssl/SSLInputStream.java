package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an InputStream for use with SSL.
 */
final class SSLInputStream extends InputStream {
    // The parent socket.
    SSLSocketImpl socket;
    // The buffer.
    byte[] buf = new byte[128];
    /**
     * Unread bytes are buf[pos, count). pos == count means nothing is buffered.
     */
    int count = 0;
    int pos = 0;
    // End of file flag.
    boolean eof = false;

    // Construts an SSLInputStream object.
    SSLInputStream(SSLSocketImpl s) {
        socket = s;
    }

    // Reads a single byte.
    public int read() throws IOException {
        // This local array shadows the field buf.
        byte[] buf = new byte[1];
        int l = read(buf, 0, 1);
        if (l == -1) {
            return -1;
        }
        return buf[0] & 0xFF;
    }

    // Reads bytes.
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    // Reads bytes.
    public int read(byte[] buf, int off, int len) throws IOException {
        // Check the buffer.
        if (buf == null) {
            throw new NullPointerException();
        }
        if (off < 0 || off > buf.length || len < 0 ||
            off + len > buf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        // Start handshake if not read yet.
        if (socket.state == 0) {
            socket.startHandshake();
        }

        // Get more data if not read yet.
        while (pos == count && !eof && socket.state != 3) {
            getData();
        }

        // No more data.
        if (pos == count && (eof || socket.state == 3)) {
            return -1;
        }

        // Data from the buffer.
        int l = count - pos;
        // Adjust length if necessary.
        if (len > l) {
            // Only what is already buffered is returned. The call never waits to fill all of len.
            len = l;
        }
        // Copy data from the buffer.
        System.arraycopy(this.buf, pos, buf, off, len);
        // Adjust the position.
        pos += len;

        return len;
    }

    // Returns the number of bytes avaliable.
    public int available() throws IOException {
        // Outside state 1, records the socket reports as pending are decoded first, so the count
        // includes them.
        if (socket.state != 1) {
            while (socket.inputAvailable() > 0) {
                getData();
            }
        }
        return count - pos;
    }

    // Get more data from the socket.
    void getData() throws IOException {
        // Decodes one record and appends its content to the stream matching its content type,
        // which may not be this one. A null record marks end of stream for this stream only.
        SSLMessage m = socket.receiveMessage();

        if (m == null) {
            eof = true;
            return;
        }

        // A v2-format ClientHello is converted to v3 and fed to the handshake stream as if it had
        // arrived in a handshake record.
        if (m instanceof V2ClientHello) {
            ClientHello clientHello = ((V2ClientHello)m).toV3();
            socket.handshakeStream.addData(clientHello.getContent());
            if (socket.state != 1) {
                socket.processHandshakes();
            }
            return;
        }

        int type = m.getContentType();

        SSLInputStream in;
        switch (type) {
        case SSLMessage.HANDSHAKE:
            in = socket.handshakeStream;
            break;
        case SSLMessage.CHANGE_CIPHER_SPEC:
            in = socket.ccsStream;
            break;
        case SSLMessage.ALERT:
            in = socket.alertStream;
            break;
        case SSLMessage.APPLICATION_DATA:
            in = socket.appStream;
            break;
        default:
            // Fatal unexpected_message alert.
            socket.sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected message type");
        }

        // Content is appended before dispatch so the processors read this record from their own
        // stream. Change_cipher_spec outside state 1 and application data outside state 2 get a
        // fatal alert.
        in.addData(m.getContent());

        if (type == SSLMessage.ALERT) {
            // Process alerts.
            socket.processAlerts();
        } else if (type == SSLMessage.HANDSHAKE &&
            socket.state != 1) {
            // Process handshakes.
            socket.processHandshakes();
        } else if (type == SSLMessage.CHANGE_CIPHER_SPEC &&
            socket.state != 1) {
            socket.sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
            throw new IOException("Unexpected change_cipher_spec message");
        } else if (type == SSLMessage.APPLICATION_DATA &&
            socket.state != 2) {
            socket.sendAlert(Alert.FATAL, Alert.UNEXPECTED_MESSAGE);
            throw new IOException(
                "Application data recevied before handshake completion");
        }
    }

    /**
     * Keeps unread bytes, compacting or growing buf so the new data fits. Example: length 128, pos
     * 100, count 120, 50 new bytes gives l=70. Then 70+100>128 but 70<=128, so 20 bytes move to
     * index 0 and count becomes 70. With 120 new bytes, l=140 and a 140-byte array is allocated.
     */
    void addData(byte[] data) {
        int l = count - pos + data.length;
        if (l + pos > buf.length) {
            if (l > buf.length) {
                byte[] b = new byte[l];
                System.arraycopy(buf, pos, b, 0, count - pos);
                buf = b;
                count -= pos;
                pos = 0;
            } else {
                System.arraycopy(buf, pos, buf, 0, count - pos);
                count -= pos;
                pos = 0;
            }
        }

        // Append data to the buffer.
        System.arraycopy(data, 0, buf, count, data.length);
        count += data.length;
    }
}
