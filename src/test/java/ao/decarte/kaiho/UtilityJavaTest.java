/*
 * Tests UtilityJava's pdnsd.conf writer and its process helpers, and SystemJava.sendfd, with real
 * processes on this machine and files under Robolectric's filesDir and dataDir. For exec, a
 * started touch command must create a file and a missing program must fail to start. For
 * killPidFile, the test uses a real sleep process whose pid it writes to the file.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilityJavaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesPdnsdConfIntoFilesDir() throws Exception {
        UtilityJava.makePdnsdConf(context, "8.8.8.8", 53);
        String conf = new String(Files.readAllBytes(new File(context.getFilesDir(), "pdnsd.conf").toPath()));
        // The template is filled with filesDir, so pid_file points beside pdnsd.conf; port 8091 is
        // not passed in and comes from the template itself.
        assertTrue(conf, conf.contains("pid_file = \"" + context.getFilesDir() + "/pdnsd.pid\";"));
        assertTrue(conf, conf.contains("server_port = 8091;"));
        assertTrue(conf, conf.contains("ip = 8.8.8.8;\n port = 53;"));
    }

    @Test
    public void execStartsAProcessAndKillPidFileEndsIt() throws Exception {
        File touched = new File(context.getFilesDir(), "touched");
        assertEquals(0, UtilityJava.exec("touch " + touched));
        // exec returns as soon as the process starts, so the test polls up to 50 times 100 ms for
        // touch to create the file.
        for (int i = 0; i < 50 && !touched.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(touched.exists());
        // A missing program makes ProcessBuilder.start throw, which exec turns into -1.
        assertNotEquals(0, UtilityJava.exec("/no/such/helper"));

        Process sleeping = new ProcessBuilder("sleep", "60").start();
        File pidFile = new File(context.getFilesDir(), "sleep.pid");
        Files.write(pidFile.toPath(), String.valueOf(sleeping.pid()).getBytes());
        // killPidFile reads the pid, waits for kill to finish and then deletes the file, so the
        // sleep ends well within 5 seconds and the file is gone.
        UtilityJava.killPidFile(pidFile.getPath());
        assertTrue(sleeping.waitFor(5, TimeUnit.SECONDS));
        assertFalse(pidFile.exists());
    }

    // Robolectric's dataDir holds the test's name, and a unix socket path has at most 107 bytes: keep the name short.
    @Test
    public void sendfdToListener() throws Exception {
        File path = new File(context.getApplicationInfo().dataDir, "sock_path");
        // The shadow builder's establish opens filesDir/tun, which gives a real descriptor to
        // send.
        int fd = new AndroidHost.ShadowVpnBuilder().establish().getFd();
        // With no socket bound at the path, sendfd answers -1; once a unix server socket is bound
        // there, the same call answers 0.
        assertEquals(-1, SystemJava.sendfd(fd, path.getPath()));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path.toPath()));
            assertEquals(0, SystemJava.sendfd(fd, path.getPath()));
        }
    }
}
