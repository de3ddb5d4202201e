/*
 * Builds each new connection's pipeline: HTTP decoder, response encoder, read-timeout handler and
 * a fresh Handler. The timer and timeout handler are created once in the constructor and reused by
 * every pipeline, while Handler is new per pipeline because it holds per-connection request state.
 */
package com.fensalor.art.boot;

import com.fensalor.art.http.HttpRequestDecoder;
import com.fensalor.art.http.HttpResponseEncoder;
import com.fensalor.art.io.channel.ChannelHandler;
import com.fensalor.art.io.channel.ChannelPipeline;
import com.fensalor.art.io.channel.ChannelPipelineFactory;
import com.fensalor.art.io.channel.Channels;
import com.fensalor.art.io.handler.timeout.ReadTimeoutHandler;
import com.fensalor.art.io.util.HashedWheelTimer;
import com.fensalor.art.io.util.Timer;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpServer;

public class PipelineFactory implements ChannelPipelineFactory {

    private HttpServer httpServer;
    private Endpoint endpoint;
    private int maxRequestSize;
    private int readTimeoutSecond;

    private final Timer timer;
    private final ChannelHandler timeoutHandler;

    public PipelineFactory(HttpServer httpServer, int maxRequestSize, int readTimeoutSecond, Endpoint endpoint) {
        this.endpoint = endpoint;
        this.httpServer = httpServer;
        this.maxRequestSize = maxRequestSize;

        timer = new HashedWheelTimer();
        this.readTimeoutSecond = readTimeoutSecond;
        // The timeout is in seconds, taken straight from Booter's readTimeoutSecond.
        timeoutHandler = new ReadTimeoutHandler(timer, readTimeoutSecond);
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipelines = Channels.pipeline();

        pipelines.addLast("decoder", new HttpRequestDecoder());
        pipelines.addLast("encoder", new HttpResponseEncoder());
        pipelines.addLast("ReadTimeoutHandler", this.timeoutHandler);

        // Handler comes last so it receives requests already decoded and watched by the timeout
        // handler.
        pipelines.addLast("handler", new Handler(this.httpServer, this.maxRequestSize, this.endpoint));

        return pipelines;
    }

}
