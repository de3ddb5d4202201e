/*
 * Frames ACP packets as a 4-byte big-endian header word followed by the payload, zero-padded to a
 * 4-byte boundary. The header's top byte is the message type and its low 24 bits are the payload
 * length. Each send has two forms: one writes to a blocking OutputStream, the other fills a pooled
 * direct ByteBuffer and writes it to a SocketAdaptor. Built on this framing are the ping/version
 * exchange, the host ID exchange and header serialization with session cookie injection. When
 * session data is supplied, the headers are followed by a separate session data packet.
 */
package com.fensalor.web.http.acp;

import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.DirectBufferPool;
import com.fensalor.web.http.MimeHeader;
import com.fensalor.web.http.MimeHeaders;
import com.fensalor.web.session.SessionService;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 
 * Fensalor Connector Protocol (ACP) 协议内部使用类。
 * 
 */
final class ACP {
    // ACP协议版本
    public static final int VERSION = 2;

    // 分组头长度(4个字节)
    static final int HEADER_LENGTH = 4;

    // 分组头掩码
    static final int TYPE_MASK = 0xff000000;
    /**
     * The length field allows payloads of at most 16777215 bytes. SESSION_MASK is the top bit of
     * the type byte; it is ORed into a request or response type to mark that a MSG_SESSION_DATA
     * packet follows.
     */
    static final int LENGTH_MASK = 0x00ffffff;
    static final int SESSION_MASK = 0x80000000;

    // ACP连接监测分组
    static final int MSG_PING = 0x00000000;

    // ACP HTTP 请求分组
    static final int MSG_REQUEST = 0x01000000;

    // ACP HTTP 响应分组
    static final int MSG_RESPONSE = 0x02000000;

    // ACP 需要data数据分组
    static final int MSG_NEED_DATA = 0x03000000;

    // ACP 提交data数据的分组
    static final int MSG_DATA = 0x04000000;

    // ACP 当前HTTP通道结束
    static final int MSG_FINISHED = 0x05000000;

    // ACP 获得当前服务器ID
    static final int MSG_GET_HOSTID = 0x06000000;

    // ACP 当Session结点不一致时需要发送Session数据分组
    static final int MSG_SESSION_DATA = 0x07000000;

    // ACP HTTP 请求时设置的能力掩码

    // ACP客户端需要keep-alive能力
    static final int FLAG_DO_KEEP_ALIVE = 0x00000001;

    // ACP客户端需要chunked传输能力
    static final int FLAG_DO_CHUNKED_TRANSFER = 0x00000002;

    /*
     * Support method.
     */
    /** 计算填充数据大小 */
    static final int padlen(int len) {
        // Example: len 5 needs 3 pad bytes and len 8 needs 0.
        return (len % 4 == 0) ? 0 : (4 - (len % 4));
    }

    /**
     * 从输入流中读取下一个 四字节的字节序数据
     * 
     * @param is
     *            - 输入流。
     * @return - 下一个 四字节的字节序数据。
     * @throws - I/O错误。
     */
    static final int readInt(InputStream is) throws IOException {
        // The bytes are read high byte first. For example, 0x01 0x00 0x00 0x0A gives 0x0100000A,
        // which is a MSG_REQUEST with a length of 10. Any read returning -1 makes the OR negative,
        // which raises EOFException.
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        if ((b1 | b2 | b3 | b4) < 0)
            throw new EOFException();
        return ((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0));
    }

    /**
     * 向输出流中写入 四字节的字节序数据
     * 
     * @param os
     *            - 输出流。
     * @param n
     *            - 要写入的数据。
     * @throws - I/O错误。
     */
    static final void writeInt(OutputStream os, int n) throws IOException {
        // The high byte is written first, matching readInt and the default big-endian order of
        // ByteBuffer.putInt.
        os.write((n >>> 24) & 0xFF);
        os.write((n >>> 16) & 0xFF);
        os.write((n >>> 8) & 0xFF);
        os.write((n >>> 0) & 0xFF);
    }

    /**
     * 从输入流中读取指定大小的数据
     * 
     * @param is
     *            - 输入流。
     * @param buf
     *            - 数据接收缓冲区。
     * @param offset
     *            - buf的偏移量。
     * @param len
     *            - 数据长度。
     * @throws - I/O错误。
     */
    static final void readFully(InputStream is, byte[] buf, int offset, int len) throws IOException {
        // A single read may return fewer bytes than asked, so the loop continues until len bytes
        // arrive. EOFException means the stream ended early.
        int total = 0;
        while (total < len) {
            int nread = is.read(buf, offset + total, len - total);
            if (nread < 0)
                throw new EOFException(); // 可能连接已关闭
            total += nread;
        }
    }

    /** 通过Socket发送一个分组 */
    static final void sendPacket(OutputStream os, int type, byte[] data, int offset, int len) throws IOException {
        // These checks run only when assertions are enabled; otherwise an oversized type or length
        // would corrupt the header word.
        assert (type & ~TYPE_MASK) == type; // check type
        assert (len & ~LENGTH_MASK) == len; // check length
        writeInt(os, type | len);
        if (len > 0) {
            os.write(data, offset, len);
            // Cases fall through on purpose. len%4 of 1 writes 3 zeros, 2 writes 2, 3 writes 1,
            // and 0 lands on case 4, which writes nothing. For example, len 6 sends 4+6+2 = 12
            // bytes.
            switch (4 - (len % 4)) { // pad to word boundary.
                case 3:
                    os.write(0);
                case 2:
                    os.write(0);
                case 1:
                    os.write(0);
                case 4:
            }
        }
    }

    /** 通过Socket发送一个分组 */
    static final void sendPacket(SocketAdaptor adaptor, int type, byte[] data, int offset, int len) throws IOException {
        assert (type & ~TYPE_MASK) == type; // check type
        assert (len & ~LENGTH_MASK) == len; // check length
        // The buffer is sized for the header, payload and padding; for example, len 6 needs 12
        // bytes.
        int packetLen = HEADER_LENGTH + len + padlen(len);
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(packetLen);
        try {
            buf.putInt(type | len);
            if (len > 0) {
                buf.put(data, offset, len);
                // This is the same fall-through padding; when len%4 is 0 no case matches and
                // nothing is added.
                switch (4 - (len % 4)) { // pad to word boundary.
                    case 3:
                        buf.put((byte) 0);
                    case 2:
                        buf.put((byte) 0);
                    case 1:
                        buf.put((byte) 0);
                }
            }
            // Flipping sets the limit to the bytes just put, so only the packet is written.
            buf.flip();
            adaptor.write(buf);
        }
        finally {
            // The buffer goes back to the pool even when the write throws.
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    /** 通过Socket发送一个控制分组 */
    static final void sendPacket(OutputStream os, int type) throws IOException {
        // A control packet is only the header word, so callers pass a bare type with a zero
        // length.
        writeInt(os, type);
    }

    /** 通过Socket发送一个控制分组 */
    static final void sendPacket(SocketAdaptor adaptor, int type) throws IOException {
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(HEADER_LENGTH);
        try {
            buf.putInt(type);
            buf.flip();
            adaptor.write(buf);
        }
        finally {
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    /*
     * ACP_PING functions.
     */
    /** 发送一个监测性请求(ACP_PING) */
    static final void sendPing(OutputStream os) throws IOException {
        // The ping payload is one 4-byte word holding VERSION, so HEADER_LENGTH (4) is used here
        // as the payload length.
        writeInt(os, MSG_PING | HEADER_LENGTH);
        writeInt(os, VERSION);
    }

    /** 接收并解析一个监测性回答(并返回ACP版本) */
    static final int receivePing(InputStream is) throws IOException {
        // Only a ping whose length is exactly 4 is accepted, and the peer's version word is
        // returned. Anything else has its payload and padding skipped, and an IOException is
        // thrown.
        int header = readInt(is);
        int type = header & TYPE_MASK;
        int len = header & LENGTH_MASK;
        if (type == MSG_PING && len == 4) {
            return readInt(is);
        }
        is.skip(len + padlen(len));
        throw new IOException("ACP protocol problem");
    }

    /** 发送一个监测性请求(ACP_PING) */
    static final void sendPing(SocketAdaptor adaptor) throws IOException {
        ByteBuffer buf = DirectBufferPool.getDirectBuffer(8);
        try {
            buf.putInt(MSG_PING | HEADER_LENGTH);
            buf.putInt(VERSION);
            buf.flip();
            adaptor.write(buf);
        }
        finally {
            DirectBufferPool.releaseDirectBuffer(buf);
        }
    }

    /*
     * ACP_GET_HOSTID functions.
     */
    /** 发送一个得到当前服务器ID的请求(ACP_GET_HOSTID) */
    static final void sendHostID(OutputStream os) throws IOException {
        String host;
        byte[] data;

        // The deprecated String.getBytes(int,int,byte[],int) keeps only the low 8 bits of each
        // char, so the payload has one byte per character.
        host = SessionService.getInstance().getHostID();
        data = new byte[host.length()];
        host.getBytes(0, data.length, data, 0);
        ACP.sendPacket(os, MSG_GET_HOSTID, data, 0, data.length);
    }

    /** 接收并解析一个当前服务器ID的回答(返回当前服务器ID) */
    static final String receiveHostID(InputStream is) throws IOException {
        int header = readInt(is);
        int type = header & TYPE_MASK;
        int len = header & LENGTH_MASK;
        // padLen is the payload plus its padding, for example 8 when len is 5. Reading or skipping
        // it keeps the stream aligned on the next header.
        int padLen = len + padlen(len);

        if (type != MSG_GET_HOSTID) {
            is.skip(padLen);
            throw new IOException("ACP protocol problem");
        }

        byte[] data = new byte[padLen];
        readFully(is, data, 0, padLen);
        // The deprecated constructor with hibyte 0 maps each of the first len bytes to one char
        // and ignores the padding bytes.
        return new String(data, 0, 0, len);
    }

    /** 发送一个得到当前服务器ID的请求(ACP_GET_HOSTID) */
    static final void sendHostID(SocketAdaptor adaptor) throws IOException {
        String host;
        byte[] data;

        // This is the same payload as the stream version, sent through the pooled-buffer path
        // instead.
        host = SessionService.getInstance().getHostID();
        data = new byte[host.length()];
        host.getBytes(0, data.length, data, 0);
        ACP.sendPacket(adaptor, MSG_GET_HOSTID, data, 0, data.length);
    }

    /*
     * ACP_HTTP_REQUEST and ACP_HTTP_RESPONSE functions.
     */
    /** 发送HTTP请求或响应头 */
    static final void sendHttpHeaders(OutputStream os, int type, MimeHeaders mimeHeaders, String sessionID, byte[] sessionData) throws IOException {
        // Headers are written as "name:value\n". When a session ID is given without session data,
        // and no HTTP_Cookie header already holds "JSESSIONID=" plus that ID, the cookie is
        // injected: it is appended to every HTTP_Cookie header, or added as a new header when none
        // exist.
        boolean hasHttpCookie = false; // there exists a HTTP_COOKIE header
        boolean findValue = false; // find a HTTP_COOKIE header with JSESSIONID
        int cookieCount = 0; // number of HTTP_COOKIE headers

        int length = 0;
        for (MimeHeader header : mimeHeaders.getAll()) {
            if (header == null)
                continue;
            if (sessionID != null && header.getName().equals("HTTP_Cookie")) {
                hasHttpCookie = true;
                cookieCount++;
                if (header.getValue().indexOf("JSESSIONID=" + sessionID) > -1) {
                    findValue = true;
                }
            }
            // The first pass computes the exact byte count: name, one byte for ':', value, and one
            // byte for '\n'.
            length += header.getName().getBytes().length + 1 + header.getValue().getBytes().length + 1;
        }

        // Each existing cookie header grows by "; JSESSIONID=" plus the ID. A new header line
        // costs 24 + ID + 1 bytes; for ID "abc" that is 28, matching what the lines at 566 write.
        if (sessionID != null && sessionData == null && !findValue) {
            if (hasHttpCookie) 
                length += cookieCount * (("; JSESSIONID=").getBytes().length + sessionID.getBytes().length);
            else
                length += ("HTTP_Cookie: JSESSIONID=").getBytes().length + sessionID.getBytes().length + 1;
        }

        int sessionLen = 0;
        if (sessionID != null && sessionData != null)
            sessionLen = sessionID.length() + 1 + sessionData.length;
        // The buffer is sized to the larger of the two layouts so it can be reused for the session
        // packet after the headers go out.
        byte[] buf = new byte[length > sessionLen ? length : sessionLen];
        int offset = 0;
        for (MimeHeader header : mimeHeaders.getAll()) {
            if (header == null)
                continue;
            byte[] name = header.getName().getBytes();
            byte[] value = header.getValue().getBytes();
            // sessionID可能已经在value中了。
            if (header.getName().equals("HTTP_Cookie") && sessionID != null && sessionData == null && !findValue) {
                value = (header.getValue() + "; JSESSIONID=" + sessionID).getBytes();
            }
            System.arraycopy(name, 0, buf, offset, name.length);
            offset += name.length;
            buf[offset++] = (byte) ':';

            System.arraycopy(value, 0, buf, offset, value.length);
            offset += value.length;
            buf[offset++] = (byte) '\n';
        }
        if (sessionID != null && sessionData == null && !hasHttpCookie) {
            byte name[] = ("HTTP_Cookie").getBytes();
            System.arraycopy(name, 0, buf, offset, name.length);
            offset += name.length;
            buf[offset++] = (byte) ':';
            byte value[] = (" JSESSIONID=" + sessionID).getBytes();
            System.arraycopy(value, 0, buf, offset, value.length);
            offset += value.length;
            buf[offset++] = (byte) '\n';
        }

        // Without session data, one plain packet is sent. Otherwise the header packet carries
        // SESSION_MASK and is followed immediately by a MSG_SESSION_DATA packet.
        if (sessionLen == 0) {
            sendPacket(os, type, buf, 0, length);
        }
        else {
            sendPacket(os, type | SESSION_MASK, buf, 0, length);

            // buf is overwritten only after the header packet has been written to the stream.
            // buf[0] stores ID length + 1; for example, "abc" gives 4, with the data starting at
            // index 4, which is what ACPConnector.processRequest decodes.
            int len = sessionID.length() + 1;
            buf[0] = (byte) len;
            sessionID.getBytes(0, len - 1, buf, 1);
            System.arraycopy(sessionData, 0, buf, len, sessionData.length);
            ACP.sendPacket(os, ACP.MSG_SESSION_DATA, buf, 0, sessionLen);
        }
    }
}
