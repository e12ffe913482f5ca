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
        new ProxyCustom(null, "h", "1", "", "", 0, "", 0, "", "", "HASH");
        assertEquals("\r|\n|\r\n|\n\r|HTTP/1.0|h|1|h:1|HASH|[split]|[other]",
                ProxyCustom.formataPayload("h", "1", "[cr]|[lf]|[crlf]|[lfcr]|[protocol]|[host]|[port]|[host_port]|[hash]|[split]|[other]"));
    }

    @Test
    public void sendsThePayloadWithoutItsSplitsBeforeTheSshStream() throws Exception {
        VpnServiceKaiho service = Robolectric.buildService(VpnServiceKaiho.class).create().get();
        try (ServerSocket server = new ServerSocket(0)) {
            ProxyCustom proxy = new ProxyCustom(service, "h", "80", "GET /[split] [protocol][crlf][crlf]", "127.0.0.1", server.getLocalPort(), "", 0, "u", "p", "");
            VpnDataStore.getInstance().setVpnRunning(true);
            new Thread(proxy::connect).start();
            try (Socket destination = server.accept()) {
                String expected = "GET / HTTP/1.0\r\n\r\nSSH-2.0-";
                byte[] received = new byte[expected.length()];
                InputStream in = destination.getInputStream();
                for (int n = 0; n < received.length; ) {
                    n += in.read(received, n, received.length - n);
                }
                assertEquals(expected, new String(received, "UTF-8"));
            } finally {
                VpnDataStore.getInstance().setVpnRunning(false);
                proxy.disconnect(1);
            }
            assertFalse(proxy.isConnected());
        }
    }
}
