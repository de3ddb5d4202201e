/*
 * Gives a Connection ACP-framed streams built over the raw streams that subclasses supply. Each
 * wrapper is created lazily on first request and reused for the life of the connection.
 * sendFinished writes a MSG_FINISHED control packet directly on the raw output and then resets
 * both wrappers, so the same connection can carry another exchange.
 */
package com.fensalor.web.http.acp;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * http链接接口封装。
 *
 */
abstract class ACPConnection extends Connection {

    private ACPInputStream dataIn;

    private ACPOutputStream dataOut;

    // http链接ACP协议号
    private int peerVersion;

    ACPConnection(Endpoint endpoint) {
        super(endpoint);
    }

    /** 获取ACP协议号 */
    public int getPeerVersion() {
        return peerVersion;
    }

    /** 设置ACP协议号 */
    public void setPeerVersion(int peerVersion) {
        this.peerVersion = peerVersion;
    }

    protected abstract OutputStream getRawOutputStream() throws IOException;

    protected abstract InputStream getRawInputStream() throws IOException;

    /** 返回当前链接的输出流 */
    public OutputStream getOutputStream() throws IOException {
        // The wrapper is created once; later calls return the same instance.
        if (dataOut == null)
            dataOut = new ACPOutputStream(getRawOutputStream());
        return dataOut;
    }

    /** 释放当前链接的输出流 */
    public void releaseOutputStream() throws IOException {
        // Release only flushes, so the wrapper stays in place for reuse.
        if (dataOut != null)
            dataOut.flush();
    }

    /** 返回当前链接的输入流 */
    public InputStream getInputStream() throws IOException {
        // The input wrapper is built with the raw output stream as well as the raw input stream.
        if (dataIn == null)
            dataIn = new ACPInputStream(getRawOutputStream(), getRawInputStream());
        return dataIn;
    }

    /** 释放当前链接的输入流 */
    public void releaseInputStream() {
        // do nothing.
    }

    /** 发送结束分组 */
    public void sendFinished() throws IOException {
        // The finished packet goes through the raw stream, not the wrapper, and is flushed at
        // once.
        OutputStream out = getRawOutputStream();
        ACP.sendPacket(out, ACP.MSG_FINISHED);
        out.flush();

        // Reset to init state for this ACP connection 
        if (dataIn != null)
            dataIn.resetBuffer();
        if (dataOut != null)
            dataOut.resetBuffer();
    }

}
