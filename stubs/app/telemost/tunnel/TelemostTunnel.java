// Stand-in for the WebRTC tunnel engine that carries the app's traffic through a Telemost
// conference to the chat's relay. No conference is joined here: it opens a real SOCKS5 server on
// 127.0.0.1 (no authentication; CONNECT to IPv4 addresses and domain names) and connects each
// stream straight to its target, standing in for the relay on the far side. Streams leave from
// 127.0.0.2, standing for the relay's own address, so the far side sees relayed traffic apart.
package telemost.tunnel;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TelemostTunnel implements Closeable {
    /** What the engine reports about the tunnel it was asked to open. */
    public interface Listener {
        void onReady(int socksPort);
        void onReconnecting();
        void onCaptcha(String captchaUrl);
        void onError(String message, boolean retryable);
    }

    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final String RELAY_ADDRESS = "127.0.0.2";

    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private TelemostTunnel() {}

    /** Starts the tunnel for joinLink, whose conference host resolved to conferenceAddress. */
    public static TelemostTunnel open(String joinLink, String conferenceAddress, Listener listener) {
        TelemostTunnel tunnel = new TelemostTunnel();
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            tunnel.open.add(server);
            new Thread(() -> tunnel.serve(server, listener), "telemost-tunnel-socks").start();
        } catch (IOException error) {
            listener.onError("SOCKS-прокси туннеля не запустился: " + error.getMessage(), false);
        }
        return tunnel;
    }

    private void serve(ServerSocket server, Listener listener) {
        listener.onReady(server.getLocalPort());
        while (!closed) {
            try {
                Socket client = server.accept();
                open.add(client);
                new Thread(() -> relay(client), "telemost-tunnel-stream").start();
            } catch (IOException error) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xff)});
            if (!noAuth) throw new IOException("no acceptable method");
            int version = in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 1) {
                byte[] address = new byte[4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);
                throw new IOException("address type " + type);
            }
            int port = in.readUnsignedShort();
            if (version != 5 || command != 1) {
                reply(out, 7);
                throw new IOException("command " + command);
            }
            target = new Socket();
            open.add(target);
            try {
                target.bind(new InetSocketAddress(RELAY_ADDRESS, 0));
                target.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            } catch (IOException error) {
                reply(out, 5);
                throw error;
            }
            reply(out, 0);
            Socket connected = target;
            Thread upstream = new Thread(() -> pump(in, connected), "telemost-tunnel-up");
            upstream.start();
            pump(target.getInputStream(), client);
            upstream.join();
        } catch (Exception ignored) {
            // The stream ends; other streams and the tunnel go on.
        } finally {
            closeQuietly(client);
            if (target != null) closeQuietly(target);
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies until the source ends, then closes the destination's sending side. */
    private void pump(InputStream from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = from.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            closeQuietly(to);
        }
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable closeable : open) closeQuietly(closeable);
        open.clear();
    }

    private void closeQuietly(Closeable closeable) {
        open.remove(closeable);
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
