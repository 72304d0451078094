/*
 * Runs real server and client ends on loopback ports, each in a daemon thread, with an echo server
 * as the final target. User bytes go to the client end, then the server end, then the target, and
 * return the same way. The targetReceived counter records what the target got, so a test can prove
 * that nothing reached it.
 */
package uz.yt.network.stunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test method, so this count starts at zero in every test.
     */
    private final AtomicLong targetReceived = new AtomicLong();

    @Test
    void tunnelCarriesEachConnectionBothWays() throws Exception {
        Path key = keyFile("tunnel.key", 1);
        int serverEnd = startEnd("server", echoTarget(), key);
        // Connecting and closing at once waits until the server end listens before the client end
        // is started toward it.
        connect(serverEnd).close();
        int clientEnd = startEnd("client", serverEnd, key);

        // Both sizes exceed the echo buffer of 4096 bytes, so each payload crosses the tunnel in
        // several pieces.
        byte[][] sent = {randomBytes(20000, 2), randomBytes(30000, 3)};
        // Both connections are open and written before either is read, so their data must not mix
        // inside the tunnel.
        Socket[] users = {connect(clientEnd), connect(clientEnd)};
        for (int i = 0; i < users.length; i++) {
            users[i].getOutputStream().write(sent[i]);
        }
        for (int i = 0; i < users.length; i++) {
            byte[] back = new byte[sent[i].length];
            // A single read may return fewer bytes than were sent, so the whole reply is gathered
            // before comparing.
            readFully(users[i].getInputStream(), back);
            assertArrayEquals(sent[i], back);
            users[i].close();
        }
    }

    @Test
    void failedConnectionsAreClosed() throws Exception {
        // The client end holds another key: the server end cannot decrypt and closes.
        int serverEnd = startEnd("server", echoTarget(), keyFile("tunnel.key", 1));
        connect(serverEnd).close();
        int clientEnd = startEnd("client", serverEnd, keyFile("other.key", 2));
        try (Socket user = connect(clientEnd)) {
            user.getOutputStream().write(randomBytes(100, 4));
            // Reading -1 means the tunnel closed the user's connection without returning any
            // bytes.
            assertEquals(-1, user.getInputStream().read());
        }
        // A zero count shows that nothing from the wrongly keyed client got through to the target.
        assertEquals(0, targetReceived.get());

        // Nothing listens where the client end connects.
        int nowhere = startEnd("client", freePort(), keyFile("tunnel.key", 1));
        try (Socket user = connect(nowhere)) {
            assertEquals(-1, user.getInputStream().read());
        }
    }

    private Path keyFile(String name, int seed) throws IOException {
        // java.util.Random gives the same bytes for the same seed, so seeds 1 and 2 yield two
        // distinct but repeatable keys.
        return Files.write(dir.resolve(name), randomBytes(32, seed));
    }

    private static byte[] randomBytes(int size, int seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes on return, freeing the port for an end
        // to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    // Main.main blocks while its end runs, so each end runs in a thread of its own.
    private static int startEnd(String mode, int connectPort, Path key) throws IOException {
        int port = freePort();
        String[] args = {mode, "" + port, "127.0.0.1", "" + connectPort, key.toString()};
        daemon(() -> {
            try {
                Main.main(args);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return port;
    }

    private static Socket connect(int port) throws Exception {
        // Up to 101 attempts, 50 ms apart, allow about five seconds for an end thread to start
        // listening.
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                // The 10-second read timeout makes a stalled tunnel fail the test instead of
                // blocking it forever.
                socket.setSoTimeout(10000);
                return socket;
            }
            catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    // Echoes every connection and counts the bytes it receives.
    private int echoTarget() throws IOException {
        ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = target.accept();
                    daemon(() -> {
                        try (Socket s = socket) {
                            byte[] buf = new byte[4096];
                            // A read into a non-empty buffer returns a positive count or -1, so
                            // the loop echoes until the peer closes.
                            for (int n; (n = s.getInputStream().read(buf)) > 0; ) {
                                targetReceived.addAndGet(n);
                                s.getOutputStream().write(buf, 0, n);
                            }
                        }
                        catch (IOException ignored) { }
                    });
                }
                catch (IOException e) {
                    // Any accept failure ends the accept loop and its thread.
                    return;
                }
            }
        });
        return target.getLocalPort();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        // Daemon threads let the test JVM exit while ends and echo loops are still blocked.
        thread.setDaemon(true);
        thread.start();
    }

    private static void readFully(InputStream in, byte[] bytes) throws IOException {
        for (int off = 0, n; off < bytes.length; off += n) {
            n = in.read(bytes, off, bytes.length - off);
            if (n < 0) {
                throw new IOException("closed after " + off + " bytes");
            }
        }
    }
}
