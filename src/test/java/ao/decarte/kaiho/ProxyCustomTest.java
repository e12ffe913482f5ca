/*
 * Tests ProxyCustom's payload keywords and its forwarding between local clients and a destination.
 * The first test replaces each keyword in one string. The second uses a real server socket as the
 * destination and a client on local port 2002, and checks what each side receives, with
 * VpnDataStore's running flag set around connect. In the finally block the flag is cleared before
 * disconnect, and the test then expects the proxy to report itself disconnected.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ProxyCustomTest {

    @Test
    public void replacesEveryKeyword() {
        // Built before the static formataPayload call, whose [hash] the assertion expects as HASH,
        // the last argument here; [split] and [other] come back unchanged.
        new ProxyCustom(null, "h", "1", "", "", 0, "", 0, "", "", "HASH");
        assertEquals("\r|\n|\r\n|\n\r|HTTP/1.0|h|1|h:1|HASH|[split]|[other]",
                ProxyCustom.formataPayload("h", "1", "[cr]|[lf]|[crlf]|[lfcr]|[protocol]|[host]|[port]|[host_port]|[hash]|[split]|[other]"));
    }

    @Test
    public void sendsThePayloadWithoutItsSplitsBeforeTheSshStream() throws Exception {
        VpnServiceKaiho service = Robolectric.buildService(VpnServiceKaiho.class).create().get();
        try (ServerSocket server = new ServerSocket(0)) {
            // The [split] marker is dropped when sending: "GET /[split] [protocol][crlf][crlf]"
            // goes out as "GET / HTTP/1.0\r\n\r\n", 18 bytes, and the 8 bytes "SSH-2.0-" follow,
            // 26 in all.
            ProxyCustom proxy = new ProxyCustom(service, "h", "80", "GET /[split] [protocol][crlf][crlf]", "127.0.0.1", server.getLocalPort(), "", 0, "u", "p", "");
            VpnDataStore.getInstance().setVpnRunning(true);
            new Thread(proxy::connect).start();
            try (Socket destination = server.accept()) {
                assertEquals("GET / HTTP/1.0\r\n\r\nSSH-2.0-", read(destination, 26));
                // A second client gets its own destination, and what follows the 101 reply in the same read reaches it.
                try (Socket client = new Socket("127.0.0.1", 2002); Socket second = server.accept()) {
                    assertEquals("GET / HTTP/1.0\r\n\r\n", read(second, 18));
                    // The reply's header ends at the blank line, and the five bytes after it
                    // arrive in the same write, yet they must still be forwarded to the client.
                    second.getOutputStream().write("HTTP/1.1 101 OK\r\n\r\nhello".getBytes());
                    assertEquals("hello", read(client, 5));
                    // The first client's end leaves the second one's destination open.
                    destination.close();
                    // Gives the proxy time to notice the first destination closing before the
                    // second path is used again.
                    Thread.sleep(500);
                    client.getOutputStream().write('x');
                    assertEquals("x", read(second, 1));
                }
            } finally {
                VpnDataStore.getInstance().setVpnRunning(false);
                proxy.disconnect(1);
            }
            assertFalse(proxy.isConnected());
        }
    }

    /**
     * Reads exactly length bytes, or whatever arrived before end of stream, and each read waits at
     * most 5 seconds, so a missing byte fails the test instead of hanging it.
     */
    private static String read(Socket socket, int length) throws Exception {
        socket.setSoTimeout(5000);
        byte[] received = new byte[length];
        InputStream in = socket.getInputStream();
        for (int n = 0; n < length; ) {
            int count = in.read(received, n, length - n);
            if (count == -1) {
                return new String(received, 0, n, "UTF-8");
            }
            n += count;
        }
        return new String(received, "UTF-8");
    }
}
