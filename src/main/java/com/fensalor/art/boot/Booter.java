/*
 * Starts an HTTP listener. startService builds a server bootstrap on an NIO channel factory backed
 * by two cached thread pools, installs a PipelineFactory that carries the size and timeout
 * settings, and binds to the configured port. The three settings are plain fields read only inside
 * startService, so setter calls made through the management interface after startup do not change
 * the running listener.
 */
package com.fensalor.art.boot;

import com.fensalor.art.io.bootstrap.ServerBootstrap;
import com.fensalor.art.io.channel.socket.nio.NioServerSocketChannelFactory;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

public class Booter extends Endpoint implements BooterMBean {

    /**
     * Bound on all local interfaces by startService; for InetSocketAddress, a value of 0 lets the
     * system pick a free port.
     */
    private int listeningPort = 8080;
    private int maxRequestSize = 64 * 1024;
    private int readTimeoutSecond = 30;
    private ServerBootstrap bootstrap;

    /**
     * Passed to the Endpoint constructor as this endpoint's name.
     */
    private static String SERVICE_NAME = "BooterEndpoint";

    public Booter() {
        super(SERVICE_NAME);
    }

    @Override
    public int getListeningPort() {
        return listeningPort;
    }

    @Override
    public void setListeningPort(int listeningPort) {
        this.listeningPort = listeningPort;
    }

    @Override
    public int getMaxRequestSize() {
        return maxRequestSize;
    }

    @Override
    public void setMaxRequestSize(int maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }

    @Override
    public int getReadTimeoutSecond() {
        return readTimeoutSecond;
    }

    @Override
    public void setReadTimeoutSecond(int seconds) {
        this.readTimeoutSecond = seconds;
    }

    @Override
    public void startService() {
        NioServerSocketChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors
                .newCachedThreadPool());
        bootstrap = new ServerBootstrap(factory);
        // getServer() must return an HttpServer here, or the cast throws ClassCastException before
        // anything is bound.
        bootstrap.setPipelineFactory(new PipelineFactory((HttpServer) getServer(), maxRequestSize, readTimeoutSecond,
                this));

        SocketAddress address = new InetSocketAddress(listeningPort);
        bootstrap.bind(address);
        log.info("Listen on port " + String.valueOf(listeningPort) + ".");
        log.info("Max request size is " + String.valueOf(maxRequestSize) + " bytes.");
        log.info("Read timeout within " + String.valueOf(readTimeoutSecond) + " seconds.");
    }

}
