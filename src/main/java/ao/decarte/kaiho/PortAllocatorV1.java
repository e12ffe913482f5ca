package ao.decarte.kaiho;

import java.io.IOException;
import java.net.ServerSocket;

public class PortAllocatorV1 {

    // Pede ao sistema uma porta TCP local livre.
    public static int findFreePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
