/*
 * Parses five arguments, builds one AES engine from the key file and starts a proxy that listens
 * on LISTEN_PORT and forwards each connection to CONNECT_HOST:CONNECT_PORT. Server mode adds the
 * framing and crypto codecs to each accepted channel. Client mode adds them to each outgoing
 * channel of the proxy client instead. In a client-to-server chain, framed and encrypted bytes
 * therefore travel only between the two ends, and plain bytes travel on the outer hops.
 */
package uz.yt.network.stunnel;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import uz.yt.network.stunnel.codec.CrypterCodec;
import uz.yt.network.stunnel.codec.PackageCodec;
import uz.yt.network.stunnel.engine.AesCryptEngine;

/**
 * Starts one end of the tunnel. The client end encrypts toward its target, the server end
 * decrypts what it accepts.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // Both the argument count and the mode word are checked before any port is parsed; bad
        // usage exits with status 2.
        if (args.length != 5 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: java -jar target/stunnel.jar client|server"
                + " LISTEN_PORT CONNECT_HOST CONNECT_PORT KEY_FILE");
            System.exit(2);
        }

        boolean server = args[0].equals("server");
        // The engine keeps no state between calls, so every channel shares it.
        AesCryptEngine engine = new AesCryptEngine(Files.readAllBytes(Paths.get(args[4])));

        // The listen address has no host, so it binds every local interface; a non-numeric port
        // throws NumberFormatException before anything starts.
        new ProxyServer(new InetSocketAddress(Integer.parseInt(args[1])),
                        new InetSocketAddress(args[2], Integer.parseInt(args[3]))) {

            @Override
            protected void buildPipeline(Channel channel) {
                if (server) {
                    addCodecs(channel, engine);
                }
            }

            @Override
            protected ProxyClient createProxyClient(InetSocketAddress connect,
                                                    Channel inboundChannel) {
                // Each inbound channel gets its own proxy client, whose outgoing channel is set up
                // by the override below.
                return new ProxyClient(connect, inboundChannel) {

                    @Override
                    protected void buildPipeline(Channel channel) {
                        if (!server) {
                            addCodecs(channel, engine);
                        }
                    }

                    @Override
                    protected void exception(Throwable cause) {
                        // Failures on the outgoing side are printed, and the client is closed
                        // rather than left half-open.
                        cause.printStackTrace();
                        close();
                    }
                };
            }
        }.start();
    }

    // Both codecs hold state, so every channel gets new ones.
    private static void addCodecs(Channel channel, AesCryptEngine engine) {
        // In Netty order, inbound bytes pass PackageCodec first and then CrypterCodec, while
        // outbound packages pass CrypterCodec first and PackageCodec last.
        channel.pipeline().addLast(new PackageCodec(), new CrypterCodec(engine));
    }
}
