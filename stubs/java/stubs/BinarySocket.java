// Part of the stub middleware (a stand-in for the provider's server): its binary TLS socket.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * One connection of the stub's binary socket: the hello, the connect transaction (answered by an
 * empty transaction), the device auth (read), and OTT ticket requests (event 134494, answered by
 * event 132421 with the stream URL, or by an error event with the request's mark).
 */
final class BinarySocket implements Runnable {
    static final int FAMILY = 131728, VERSION = 131246, CONNECT = 0x200B4, TICKET_REQUEST = 134494, TICKET = 132421, ERROR = 131259;
    static final int MARK = 131173, CODE = 131923, URL = 131907, ERROR_CODE = 131133, ERROR_TEXT = 131134;
    final SSLSocket socket;

    BinarySocket(SSLSocket socket) { this.socket = socket; }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub middleware");
        t.setDaemon(true);
        return t;
    }

    static void listen(SSLContext ssl, InetAddress address, int port) throws IOException {
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port, 50, address);
        server.setWantClientAuth(true);
        daemon(() -> {
            while (true) try {
                daemon(new BinarySocket((SSLSocket) server.accept())).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void run() {
        try (SSLSocket s = socket) {
            s.startHandshake();
            if (StubMiddleware.customer(s.getSession()) == null) return;
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.readInt();
            in.readFully(new byte[in.readInt() - 8]);   // hello: signature, size, version
            while (in.readInt() == 0x72A95002) {
                byte[] t = new byte[in.readInt() - 8];
                in.readFully(t);
                ByteBuffer b = ByteBuffer.wrap(t);
                b.position(4 + b.getInt(8));             // after 0x100, the route signature and the header area
                while (b.hasRemaining()) {
                    int start = b.position();
                    b.getInt();
                    int length = b.getInt(), name = b.getInt();
                    Map<Integer, Object> params = new HashMap<>();
                    for (b.position(start + 28); b.position() < start + length; ) {
                        int at = b.position();
                        b.getInt();
                        int size = b.getInt(), key = b.getInt(), type = b.getInt();
                        params.put(key, type == 1 || type == 3 ? (Object) b.getInt() : new String(t, at + 16, size - 16, StandardCharsets.UTF_8));
                        b.position(at + size);
                    }
                    Object mark = params.get(MARK);
                    String url = name == TICKET_REQUEST ? StubMiddleware.ottUrl(String.valueOf(params.get(CODE))) : null;
                    if (name == CONNECT) out.write(transaction(0));
                    else if (url != null) out.write(transaction(TICKET, URL, url));
                    else if (mark != null) out.write(transaction(ERROR, MARK, mark, ERROR_CODE, StubMiddleware.NOT_FOUND, ERROR_TEXT, "not found"));
                }
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    /** A transaction of one event (none for name 0) with the (id, Integer or String) parameters given. */
    static byte[] transaction(int name, Object... params) throws IOException {
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(event);
        for (int i = 0; i < params.length; i += 2) {
            byte[] value = params[i + 1] instanceof String ? ((String) params[i + 1]).getBytes(StandardCharsets.UTF_8)
                    : ByteBuffer.allocate(4).putInt((Integer) params[i + 1]).array();
            e.writeInt(0xDA7A0002);
            e.writeInt(16 + value.length);
            e.writeInt((Integer) params[i]);
            e.writeInt(params[i + 1] instanceof String ? 5 : 1);
            e.write(value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(0x72A95002);
        o.writeInt(20 + (name == 0 ? 0 : 28 + event.size()));
        o.writeInt(0x100);
        o.writeInt(0x2087E002);
        o.writeInt(8);
        if (name != 0) {
            for (int v : new int[] { 0xE3E97002, 28 + event.size(), name, FAMILY, VERSION, 0, 0 }) o.writeInt(v);
            event.writeTo(o);
        }
        return out.toByteArray();
    }
}
