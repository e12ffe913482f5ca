package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The whole chain against the far end on this machine (bash stubs/farend.sh starts it). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final Map<String, Object> TYPE_0 = Map.of("hostPayload", "h", "portPayload", "80",
            "hostToConnect", "127.0.0.1", "portToConnect", 2280, "sni", "", "typeConnection", 0,
            "payload", "GET / [protocol][crlf]Upgrade: websocket[crlf][crlf]", "sshUser", "kaiho", "sshPassword", "kaiho");

    // Robolectric's dataDir holds the test's name, and the helper's unix socket path has at most 107 bytes.
    @Test
    public void startsAndStops() throws Exception {
        AndroidHost host = new AndroidHost();
        assertEquals(true, host.call("iniciarVpn", TYPE_0));
        assertEquals(true, host.call("isVpnServiceActive", null));
        IVpnService binder = IVpnService.Stub.asInterface(host.service.get().onBind(null));
        for (int i = 0; i < 300 && !binder.isRunning(); i++) {
            host.sleep(0.1);
        }
        // Running: logged in over SSH, helpers started and the tun fd handed to tun2socks.
        assertTrue(binder.isRunning());
        File pidFile = new File(host.app.getFilesDir(), "tun2socks.pid");
        long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())));
        host.sleep(2.5);
        assertTrue((Integer) host.call("getTimeVpn", null) < 300);

        assertEquals(true, host.call("stopVpn", null));
        assertNull(host.service);
        assertEquals(false, host.call("isVpnServiceActive", null));
        assertFalse(pidFile.exists());
        assertFalse(new File(host.app.getFilesDir(), "pdnsd.pid").exists());
        ProcessHandle.of(pid).ifPresent(process -> process.onExit().join());
        // The SSH session's ping thread ends with it.
        for (int i = 0; i < 50 && pinging(); i++) {
            Thread.sleep(100);
        }
        assertFalse(pinging());
    }

    // A tun2socks that never opens its socket: the hand-over fails on every try, and the service stops with both helpers.
    @Test
    public void noHandOver() throws Exception {
        AndroidHost host = new AndroidHost();
        File lib = new File(host.app.getFilesDir(), "lib");
        lib.mkdir();
        Files.createSymbolicLink(new File(lib, "libpdnsd.so").toPath(), new File("stubs/lib/libpdnsd.so").getAbsoluteFile().toPath());
        File tun2socks = new File(lib, "libtun2socks.so");
        Files.write(tun2socks.toPath(), "#!/bin/sh\nwhile [ \"$1\" != --pid ]; do shift; done\necho $$ > \"$2\"\nexec sleep 60\n".getBytes());
        tun2socks.setExecutable(true);
        host.app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        assertEquals(true, host.call("iniciarVpn", TYPE_0));
        for (int i = 0; i < 400 && host.service != null; i++) {
            host.sleep(0.1);
        }
        assertNull(host.service);
        assertFalse(new File(host.app.getFilesDir(), "tun2socks.pid").exists());
        assertFalse(new File(host.app.getFilesDir(), "pdnsd.pid").exists());
    }

    private static boolean pinging() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame ->
                frame.getClassName().equals(SSHConnection.class.getName()) && frame.getMethodName().startsWith("lambda$connect"));
    }
}
