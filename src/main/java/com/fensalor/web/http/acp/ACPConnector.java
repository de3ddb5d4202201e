/*
 * Acts as the client side of ACP over one socket, using buffered streams that each send method
 * flushes explicitly. ping() records the peer's protocol version, and getHostID() asks for the
 * server ID. processRequest sends the headers, then reads packets and hands responses, data, data
 * requests and session data to the handler until MSG_FINISHED arrives. The package-level next
 * field links connectors into ACPConnectorPool's stack.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.MimeHeaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 
 * APC ACP客户端。
 * 
 */
public class ACPConnector {

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private int peerVersion;

    // For connector pool.
    ACPConnector next = null;

    /**
     * Buffering batches the many small writes of each packet; nothing reaches the socket until a
     * flush.
     */
    public ACPConnector(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** Return the underlying socket used by this connector. */
    public Socket getSocket() {
        return socket;
    }

    /** 返回当前链接协议号 */
    public int getPeerVersion() {
        return peerVersion;
    }

    /** 向对端发送ACP connection health monitoring request packet. */
    public void ping() throws IOException {
        // The flush must come before waiting for the reply, or the buffered ping would never leave
        // and receivePing would block.
        ACP.sendPing(out);
        out.flush();

        /* check result */
        peerVersion = ACP.receivePing(in);
    }

    /** 获取当前服务器ID */
    public String getHostID() throws IOException {
        ACP.sendPacket(out, ACP.MSG_GET_HOSTID);
        out.flush();
        return ACP.receiveHostID(in);
    }

    /** 解析HTTP请求和响应头部 */
    private static void parseHeaders(MimeHeaders headers, String text) {
        // The text is split into lines at '\n', and each line is split at its first ':'. Lines
        // without a colon are skipped, values are not trimmed, and text after the last '\n' is
        // ignored. For example, "A:1\nB\nC:2" adds only A with the value "1".
        int start = 0;
        int ei = 0;
        while ((ei = text.indexOf('\n', start)) != -1) {
            int ci = text.indexOf(':', start);
            // The colon search starts at the line start and may find a colon on a later line; ci
            // <= ei rejects that case so the line is skipped.
            if (ci != -1 && ci <= ei) {
                headers.addHeader(text.substring(start, ci), text.substring(ci + 1, ei));
                start = ei + 1;
            }
            else {
                start = ei + 1;
            }
        }
    }

    /** 处理HTTP请求 */
    public void processRequest(MimeHeaders mimeHeaders, String sessionId, byte[] sessionData, ACPConnectorHandler handler) throws IOException {
        // close() sets the socket to null, so a closed connector fails here before any write.
        if (socket == null)
            throw new IOException("Socket closed");

        ACP.sendHttpHeaders(out, ACP.MSG_REQUEST, mimeHeaders, sessionId, sessionData);
        out.flush();

        // Loop until the request is completed.
        byte[] buf = new byte[512];
        while (true) {
            int header = ACP.readInt(in);
            int type = header & ACP.TYPE_MASK;
            int len = header & ACP.LENGTH_MASK;
            int padLen = len + ACP.padlen(len);

            // The buffer grows to fit payload plus padding and never shrinks, so it is reused
            // across packets.
            if (buf.length < padLen)
                buf = new byte[padLen];

            // The padding is read together with the payload so the next readInt starts on a header
            // word.
            ACP.readFully(in, buf, 0, padLen);
            switch (type) {
                case ACP.MSG_RESPONSE:
                // A session-flagged response is parsed like a plain one; its session data comes in
                // the following MSG_SESSION_DATA packet.
                case ACP.MSG_RESPONSE | ACP.SESSION_MASK:
                    MimeHeaders headers = new MimeHeaders();
                    parseHeaders(headers, new String(buf, 0, 0, len));
                    handler.handleResponse(this, headers);
                    break;
                case ACP.MSG_DATA:
                    handler.handleData(this, buf, 0, len);
                    break;
                case ACP.MSG_NEED_DATA:
                    handler.handleNeedData(this);
                    break;
                case ACP.MSG_FINISHED:
                    return;
                case ACP.MSG_SESSION_DATA:
                    // The first byte is ID length + 1. For example, buf[0] = 4 gives the ID from
                    // bytes 1..3 and data from index 4 for len - 4 bytes. Packets with len <=
                    // idLen are ignored.
                    int idLen = buf[0] & 0xFF;
                    if (len > idLen) {
                        handler.handleSessionData(this, new String(buf, 1, idLen - 1), buf, idLen, len - idLen);
                    }
                    break;
                default:
                    // The loop ends only on MSG_FINISHED, on this exception, or on an I/O error
                    // from reading.
                    throw new IOException("Unexpected message type: " + Integer.toHexString(type));
            }
        }
    }

    /** 向对端发送数据 */
    public void sendData(byte[] buf) throws IOException {
        sendData(buf, 0, buf.length);
    }

    /** 向对端发送数据 */
    public void sendData(byte[] buf, int offset, int len) throws IOException {
        // A zero-length send writes nothing, so no empty MSG_DATA packet is ever produced.
        if (len > 0) {
            ACP.sendPacket(out, ACP.MSG_DATA, buf, offset, len);
            out.flush();
        }
    }

    /**
     * Sends a bare MSG_FINISHED control packet and flushes it immediately.
     */
    public void sendFinished() throws IOException {
        ACP.sendPacket(out, ACP.MSG_FINISHED);
        out.flush();
    }

    /** 关闭连接 */
    public void close() {
        // A second close does nothing, and errors from socket.close() are ignored.
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ex) {
            }
            socket = null;
            in = null;
            out = null;
        }
    }

}
