package ao.decarte.kaiho;

import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the real MainActivity under Robolectric and sends it the method-channel calls in
 * the file named by -Dkaiho.calls, one a line, printing each answer. Not a test: it asserts nothing.
 * A line is a method name with an optional JSON object of arguments, or one of
 * "sleep N", "network wifi|cellular|vpn" and "consent yes|no".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("kaiho.calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : null;
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("sleep")) {
                host.sleep(Double.parseDouble(rest));
            } else if (words[0].equals("network")) {
                host.network(rest.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI
                        : rest.equals("vpn") ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_CELLULAR);
            } else if (words[0].equals("consent")) {
                host.consent(rest.equals("yes"));
            } else {
                Map<String, Object> arguments = null;
                if (rest != null) {
                    JSONObject json = new JSONObject(rest);
                    arguments = new HashMap<>();
                    for (String key : (Iterable<String>) json::keys) {
                        arguments.put(key, json.get(key));
                    }
                }
                System.out.println("< " + host.call(words[0], arguments));
            }
        }
        host.close();
    }
}
