/*
 * Opens the outbound leg of a proxied connection. For one accepted inbound channel, it connects a
 * client channel to the target address and relays whatever the target sends back into the inbound
 * channel. The constructor builds the bootstrap and starts the connect. initChannel installs the
 * subclass pipeline and then the internal relay handler, and operationComplete records the
 * connected channel. The inbound side sends its data through write, flush and close, which act on
 * the outbound channel once it is set.
 */
package uz.yt.network.stunnel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public abstract class ProxyClient extends ChannelInitializer implements ChannelFutureListener {

    // =========================================================
    // 啟動一個異步客戶端，連接到目標端點
    // =========================================================

    // 連接端點
    protected final InetSocketAddress
            connect;

    // 入站的 Channel
    protected final Channel
            inboundChannel;

    // 出站 Channel
    protected Channel
            outboundChannel;

    // -----------------------------------------------------

    // 代理客戶端
    public ProxyClient(
            InetSocketAddress connect,
            Channel inboundChannel) {
        this.connect = connect;
        this.inboundChannel = inboundChannel;

        Bootstrap bootstrap = new Bootstrap();

        // Reusing the inbound channel's event loop registers the outbound channel on the same
        // thread, so the outboundChannel field and the writes between the two channels are all
        // handled on that one thread.
        bootstrap.group(inboundChannel.eventLoop());

        bootstrap.channel(NioSocketChannel.class);

        bootstrap.handler(this);

        // configure runs after the defaults are set, so a subclass can add options or override
        // them.
        this.configure(bootstrap);

        // The connect is asynchronous. outboundChannel stays null until operationComplete sees
        // success, and write and flush rely on it being set, so the inbound channel reads nothing
        // until then.
        inboundChannel.config().setAutoRead(false);

        // The constructor returns before the connection exists; the result arrives later in
        // operationComplete on this object.
        bootstrap.connect(connect)
                .addListener(this);
    }

    // -----------------------------------------------------

    protected void configure(Bootstrap bootstrap) { }

    // -----------------------------------------------------

    // 構建管道，由子類去實現
    protected abstract void buildPipeline(
            Channel channel) throws Exception;

    // -----------------------------------------------------

    // 攔截讀取的消息，由子類覆寫
    protected void interceptRead(
            ChannelHandlerContext ctx, Object msg) { }

    // -----------------------------------------------------

    private class InternalChannelHandler
            extends ChannelHandlerAdapter {

        // 通道打開
        @Override
        public void channelActive(
                ChannelHandlerContext ctx)
                throws Exception {
            active(ctx);
        }

        // 讀一個消息
        @Override
        public void channelRead(
                ChannelHandlerContext ctx,
                Object msg)
                throws Exception {

            interceptRead(ctx, msg);

            // Replies from the target go to the inbound channel unflushed, and channelReadComplete
            // flushes them once per read batch.
            inboundChannel.write(msg);
        }

        // 讀完成
        @Override
        public void channelReadComplete(
                ChannelHandlerContext ctx)
                throws Exception {
            inboundChannel.flush();
        }

        // 通道關閉，同時關閉入站通道
        @Override
        public void channelInactive(
                ChannelHandlerContext ctx)
                throws Exception {
            inactive(ctx);

            inboundChannel.close();
        }

        // 發生異常，關閉入站通道
        @Override
        public void exceptionCaught(
                ChannelHandlerContext ctx,
                Throwable cause)
                throws Exception {
            exception(ctx, cause);

            cause.printStackTrace();

            // Only the inbound channel is closed here; when it belongs to a ProxyServer, its
            // channelInactive then calls close on this client, which closes the outbound channel.
            inboundChannel.close();
        }
    }

    // -----------------------------------------------------

    // 初始化一個通道
    @Override
    protected void initChannel(
            Channel channel) throws Exception {

        buildPipeline(channel);

        // Subclass handlers are added first, so this relay handler named handler sits at the tail
        // and receives messages they have already processed.
        channel.pipeline()
                .addLast("handler", new InternalChannelHandler());
    }

    // -----------------------------------------------------

    // 寫一條消息
    protected void write(Object msg) {
        // Must only be called after operationComplete has set outboundChannel; before that the
        // field is null.
        outboundChannel.write(msg);
    }

    // 刷新
    protected void flush() {
        outboundChannel.flush();
    }

    // 關閉
    protected void close() {
        // Unlike write and flush, close tolerates a connect that failed or has not finished and so
        // never set outboundChannel.
        if (outboundChannel != null) {
            outboundChannel.close();
        }
    }

    // -----------------------------------------------------

    // 連接建立
    protected void active(
            ChannelHandlerContext ctx) { }

    // 斷開連接
    protected void inactive(
            ChannelHandlerContext ctx) { }

    // 異常
    protected void exception(
            ChannelHandlerContext ctx,
            Throwable cause) { }

    // 事件
    protected void event(
           ChannelHandlerContext ctx, Object evt) { }

    // -----------------------------------------------------

    protected void event(Object evt) { }

    // -----------------------------------------------------

    protected abstract void exception(Throwable cause);

    // 客戶端連接操作完成後的處理
    protected void connection(ChannelFuture future) { }

    // 客戶端連接操作完成
    @Override
    public void operationComplete(
            ChannelFuture future)
            throws Exception {

        if (future.isSuccess()) {
            // outboundChannel is set before autoRead is turned back on, so the first reads from
            // the inbound side already have a channel to be written to.
            outboundChannel = future.channel();
            inboundChannel.config().setAutoRead(true);
        }
        else {
            // A failed connect closes the inbound side and leaves outboundChannel null, which
            // close allows for.
            inboundChannel.close();
        }

        // The connection hook runs for both outcomes, after the fields above are updated.
        connection(future);
    }
}
