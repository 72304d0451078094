/*
 * Runs the listening side of the proxy. It accepts connections on the listen address and, for each
 * one, creates a ProxyClient toward the connect address to relay traffic between the two. Each
 * accepted channel gets the subclass pipeline plus an internal handler that keeps its ProxyClient
 * in a channel attribute. That handler creates the client when the channel becomes active,
 * forwards reads, flushes, user events and exceptions to it, and closes and drops it when the
 * channel goes inactive. start blocks until the server channel closes, then shuts both event loop
 * groups down.
 */
package uz.yt.network.stunnel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

/**
 * Registered as the child handler, so initChannel runs once for each accepted connection, not for
 * the listening socket.
 */
public abstract class ProxyServer
        extends ChannelInitializer {

    /**
     * Per-channel slot linking an accepted channel to its ProxyClient; each relay step below looks
     * the client up here and skips forwarding while it is absent.
     */
    public static final AttributeKey<ProxyClient>
            PROXY_CLIENT = AttributeKey
            .newInstance("ProxyClient");

    // 監聽端點
    protected final InetSocketAddress
            listen;

    // 連接端點
    protected final InetSocketAddress
            connect;

    // -----------------------------------------------------

    public ProxyServer(InetSocketAddress listen,
                       InetSocketAddress connect) {
        this.listen = listen;
        this.connect = connect;
    }

    // -----------------------------------------------------

    // 由子類實現
    protected abstract void buildPipeline(
            Channel channel)
            throws Exception;

    // -----------------------------------------------------

    private class InternalChannelHandler
            extends ChannelHandlerAdapter {

        @Override
        public void userEventTriggered(
                ChannelHandlerContext ctx,
                Object evt) throws Exception {
            // The subclass hook sees every user event, whether or not a client is attached yet.
            event(ctx, evt);

            ProxyClient client = ctx.attr(PROXY_CLIENT).get();

            if (client != null) {
                client.event(evt);
            }
        }

        // 一次讀數據結束
        @Override
        public void channelReadComplete(
                ChannelHandlerContext ctx)
                throws Exception {

            ProxyClient client = ctx.attr(PROXY_CLIENT).get();

            if (client != null) {
                // Flushing once per read batch instead of once per message lets the writes from
                // several channelRead calls go out together.
                client.flush();
            }
        }

        // 接收到數據
        @Override
        public void channelRead(
                ChannelHandlerContext ctx, Object msg)
                throws Exception {

            // interceptWrite sees every message before it is forwarded, even when no client is
            // attached.
            interceptWrite(ctx, msg);

            ProxyClient client = ctx.attr(PROXY_CLIENT).get();

            if (client != null) {
                client.write(msg);
            }
        }

        // 連接斷開
        @Override
        public void channelInactive(
                ChannelHandlerContext ctx)
                throws Exception {

            inactive(ctx);

            ProxyClient client = ctx.attr(PROXY_CLIENT).get();

            if (client != null) {
                // The client's close copes with a connect that never finished, and removing the
                // attribute afterwards keeps later events from reaching the closed client.
                client.close();

                ctx.attr(PROXY_CLIENT).remove();
            }
        }

        // 和客戶端建立了連接
        @Override
        public void channelActive(
                ChannelHandlerContext ctx)
                throws Exception {

            active(ctx);

            // The ProxyClient constructor turns autoRead off on this channel and starts the
            // connect, so reads from this side resume only after the target connection succeeds.
            ProxyClient client = createProxyClient(connect,
                    ctx.channel());

            // From here on, the other handler methods find this client; before this line they skip
            // the relay steps.
            ctx.attr(PROXY_CLIENT).set(client);
        }

        // 異常
        @Override
        public void exceptionCaught(
                ChannelHandlerContext ctx,
                Throwable cause)
                throws Exception {

            exception(ctx, cause);

            ProxyClient client = ctx.attr(PROXY_CLIENT).get();

            if (client != null) {
                // The cause goes to the client's abstract exception method; this handler closes
                // nothing itself.
                client.exception(cause);
            }
        }
    }

    // -----------------------------------------------------

    // 初始化一個通道
    @Override
    protected void initChannel(
            Channel channel) throws Exception {

        buildPipeline(channel);

        channel.pipeline().addLast(
                new InternalChannelHandler());
    }

    // 由子類分配客戶端，目標服務器地址及入站 channel
    protected abstract ProxyClient createProxyClient(
            InetSocketAddress connect,
            Channel inboundChannel);

    // 攔截寫
    protected void interceptWrite(
            ChannelHandlerContext ctx,
            Object msg) { }

    // 配置
    protected void configure(
            ServerBootstrap bootstrap) { }

    // 連接建立時的事件
    protected void active(
            ChannelHandlerContext ctx) { }

    // 連接斷開時的事件
    protected void inactive(
            ChannelHandlerContext ctx) { }

    // 異常
    protected void exception(
            ChannelHandlerContext ctx,
            Throwable cause) { }

    // 用戶事件
    protected void event(
            ChannelHandlerContext ctx,
            Object evt) { }

    // -----------------------------------------------------

    public void start() throws InterruptedException {

        // The first group accepts connections and the second runs the accepted channels; each
        // ProxyClient reuses its inbound channel's loop from this second group.
        EventLoopGroup serviceGroup = new NioEventLoopGroup();

        EventLoopGroup workerGroup = new NioEventLoopGroup();

        try {
            ServerBootstrap bootstrap = new ServerBootstrap();

            bootstrap.group(serviceGroup, workerGroup);

            bootstrap.channel(NioServerSocketChannel.class);

            bootstrap.childHandler(this);

            bootstrap.option(ChannelOption.SO_BACKLOG, 128);

            bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

            configure(bootstrap);

            // Blocks twice: first until the bind completes, throwing if it fails, then until the
            // server channel is closed.
            bootstrap.bind(listen)
                    .sync()
                    .channel()
                    .closeFuture()
                    .sync();
        }
        finally {
            // Both groups are shut down however start exits, including after a failed bind or an
            // interruption.
            workerGroup.shutdownGracefully();
            serviceGroup.shutdownGracefully();
        }
    }
}
