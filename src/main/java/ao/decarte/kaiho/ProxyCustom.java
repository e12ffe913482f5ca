/*
 * Runs a local relay on TCP port 2002. Each accepted connection is joined to a remote host, which
 * first receives a prepared request text, optionally inside TLS with a chosen server name. After
 * that, bytes are copied both ways until either side ends. connect() opens the listener and then
 * starts an SSH session through SSHConnection, which targets this relay on loopback port 2002.
 * Most settings are static fields written by the constructor, so a new instance replaces them for
 * every existing one. typeConnection picks the mode: 0 is plain TCP with the request, 1 is TLS
 * with the request, 2 is TLS without it.
 */
package ao.decarte.kaiho;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ProxyCustom {
    private static final String TAG = "ProxyCustom";
    private static ServerSocket localSocket;
    /**
     * clientSocket is overwritten by every accept, so disconnect() reaches only the most recent
     * client and destination; earlier connections are closed by their own handler threads.
     */
    public static Socket clientSocket, destinationSocket;
    public static SSLSocket destinationSocketSSL;
    public static String payload = "";
    static String hostToConnect = "";
    static int portToConnect = 80;
    public static int typeConnection = 0;
    private static final int PROXY_PORT = 2002;
    /**
     * Applied by formataPayload before the host and port placeholders. No key occurs inside
     * another ("[cr]" is not part of "[crlf]" because of the closing bracket), so the unspecified
     * iteration order of Map.of does not change the result.
     */
    static Map<String, String> keywords = Map.of(
            "[cr]", "\r",
            "[lf]", "\n",
            "[crlf]", "\r\n",
            "[lfcr]", "\n\r",
            "[protocol]", "HTTP/1.0"
    );
    private static VpnServiceKaiho vpnService;

    private static String hashDaApp;

    /**
     * The accept loop checks this only between accepts, so a stop is noticed when the next client
     * arrives or disconnect() closes the listener; copy loops check it between reads.
     */
    VpnDataStore vpnDataStore = VpnDataStore.getInstance();

    public static String SNI = "";

    public SSHConnection sshC = new SSHConnection();

    int status_connection = 0;

    static String sshUser = "";
    static String sshPassword = "";

    /**
     * hostPayload and portPayload only fill placeholders in newPayload, while hostToConnect and
     * portToConnect are where sockets actually connect.
     */
    public ProxyCustom(VpnServiceKaiho vpnService, String hostPayload, String portPayload, String newPayload, String hostToConnect, int portToConnect, String new_SNI, int typeConnection, String user, String password, String hash) {
        this.vpnService = vpnService;
        this.hostToConnect = hostToConnect;
        this.portToConnect = portToConnect;
        this.SNI = new_SNI;
        this.typeConnection = typeConnection;
        // Must be stored before the next line, because formataPayload reads the static hashDaApp
        // for "[hash]"; in the other order the previous instance's hash, or null, would be used.
        this.hashDaApp = hash;
        this.payload = formataPayload(hostPayload, portPayload, newPayload);

        this.sshUser = user;
        this.sshPassword = password;

        // An empty SNI falls back to the payload host, so modes 1 and 2 still run and send a
        // server name; a null SNI is not replaced.
        if ("".equals(this.SNI)) {
            this.SNI = hostPayload;
        }

        this.status_connection = 0;
    }

    private boolean openLocalProxy() {
        boolean is_ok = false;
        try {
            // Binds port 2002 on all local addresses. If the port is taken, the constructor
            // throws, the catch below swallows it, and false is returned. A timeout of 0 makes
            // accept wait indefinitely.
            this.localSocket = new ServerSocket(PROXY_PORT);
            this.localSocket.setSoTimeout(0);
            this.localSocket.setReuseAddress(true);
            Log.d(TAG, "Proxy Local iniciado");

            // Single acceptor thread: handleClient starts its own thread per client, so accept is
            // called again at once and clients are served concurrently.
            new Thread(() -> {
                while (!localSocket.isClosed()) {
                    try {
                        if (!vpnDataStore.isVpnRunning()) {
                            localSocket.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        status_connection = 0;
                        // Throws once the listener is closed, by the check above or by
                        // disconnect(); the exception is swallowed and the loop condition then
                        // ends this thread.
                        clientSocket = localSocket.accept();
                        vpnService.protect(clientSocket);

                        Log.d(TAG, "NOVO CLIENTE ADICIONADO: "+clientSocket.getPort());

                        // Novo CLIENTE detectado
                        handleClient(clientSocket);
                    } catch (IOException e) {
                    }
                }
            }).start();

            // True when binding worked and the acceptor has not already closed the listener; any
            // failure before this point leaves false.
            is_ok = !localSocket.isClosed();

        } catch (Exception ex) {
        }

        return is_ok;
    }

    public boolean isConnected() {
        return localSocket != null && !localSocket.isClosed();
    }

    /**
     * The listener must be up first, because SSHConnection connects to loopback port 2002 after a
     * 1.5 s pause and that connection is relayed here. If binding fails, false is returned without
     * trying SSH.
     */
    public boolean connect() {
        if (openLocalProxy()) {
            return sshC.connect(this.sshUser, this.sshPassword);
        }
        return false;
    }
    /**
     * Stores the status, then closes the SSH session and the static sockets in that order; an
     * IOException from one close skips the rest. sshC.isConnected() makes a proxied HTTP request
     * with 5 s timeouts, so this can block, and the session is disconnected only when that request
     * succeeds.
     */
    public void disconnect(int status_connection) {
        try {
            this.status_connection = status_connection;

            if ((this.sshC != null) && (this.sshC.isConnected())) {
                this.sshC.disconnect();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
            if (destinationSocket != null) {
                destinationSocket.close();
            }
            if (destinationSocketSSL != null) {
                destinationSocketSSL.close();
            }
            if (localSocket != null) {
                localSocket.close();
            }

        } catch (IOException ex) {
            System.out.println("ERROR VPN: " + ex);
        }
    }

    public void disconnect() {
        disconnect(0);
    }

    /**
     * Copies until the VPN stops, either socket closes, the source reaches end of stream, or a
     * write fails. With upMode and thisUp both true, it first discards incoming reads until one
     * contains "HTTP/" and "101"; otherwise it copies directly. Closing the streams on exit closes
     * both sockets, which also ends the opposite-direction copy.
     */
    private void forwardData(Socket source, Socket destination, boolean upMode, boolean thisUp) {
        status_connection = 2;
        try (BufferedInputStream in = new BufferedInputStream(source.getInputStream());
             BufferedOutputStream out = new BufferedOutputStream(destination.getOutputStream())) {

            if (upMode) { // so endereco do payload for UP ele vai aguardar o 101
                if (thisUp) {
                    String responseUpgrade = "";
                    while (true) {
                        byte[] buffer = new byte[2048];

                        // The 101 test and header search see only this one read of up to 2048
                        // bytes, so a reply split across reads is not matched as a whole.
                        int bytesRead = in.read(buffer);

                        // Verifica se a conexão foi fechada
                        if (bytesRead == -1) {
                            break;
                        }

                        responseUpgrade = new String(buffer, 0, bytesRead, "UTF-8");
                        // Example: a 60-byte read holding a 38-byte reply header that ends in CRLF
                        // CRLF, followed by 22 tunnel bytes, gives headerEnd 34, so offset 38 and
                        // length 60-34-4 = 22 are forwarded.
                        if ((responseUpgrade.contains("HTTP/")) && (responseUpgrade.contains("101"))) {
                            // What follows the reply's header in this read is already tunnel data.
                            int headerEnd = responseUpgrade.indexOf("\r\n\r\n");
                            // If the blank line is not in this read, nothing from it is forwarded,
                            // yet the loop still ends and plain copying starts.
                            if (headerEnd != -1) {
                                out.write(buffer, headerEnd + 4, bytesRead - headerEnd - 4);
                                out.flush();
                            }
                            break;
                        }
                    }
                }
            }

            byte[] buffer = new byte[2048];
            int bytesRead;
            // Conditions are rechecked only between reads; with timeouts of 0, a blocked read
            // returns only on data, end of stream or the socket closing.
            while (vpnDataStore.isVpnRunning() && !source.isClosed() && !destination.isClosed()) {
                // Ler dados da origem
                bytesRead = in.read(buffer);
                if (bytesRead != -1) { // Certifica-se de que há algo para enviar
                    // Escrever dados no destino
                    try {
                        out.write(buffer, 0, bytesRead);
                        out.flush();
                    } catch (IOException e) {
                        Log.e("ProxyCustom", "Erro ao escrever no socket", e);
                        break;
                    }
                } else {
                    // A fonte foi fechada, terminar transmissão
                    break;
                }
            }

        } catch (IOException e) {
            Log.e("ProxyCustom", "Erro no streaming dos dados", e);
        }

        // Reset when either direction ends, even while the other copy is still running.
        status_connection = 0;
    }
    private void handleClient(Socket clientSocket) {
        // One thread per client owns the client socket and its destination, and closes them in
        // finally once the relay ends or setup fails. Modes 1 and 2 run only with a non-empty SNI;
        // otherwise no branch matches and the client is simply closed.
        new Thread(() -> {
            // Each client's own destination; the static fields name only the latest one, for disconnect.
            Socket destinationSocket = null;
            SSLSocket destinationSocketSSL = null;
            try {
                // Mode 0 uses plain TCP. The payload goes out before any client byte is relayed,
                // and the client gets server bytes only after a 101 reply.
                if (this.typeConnection == 0) {
                    destinationSocket = ProxyCustom.destinationSocket = new Socket();
                    destinationSocket.setSoTimeout(0);
                    clientSocket.setSoTimeout(0);
                    vpnService.protect(destinationSocket);
                    destinationSocket.connect(new InetSocketAddress(hostToConnect, portToConnect));
                    Log.d(TAG, "destinationSocket is connected");
                    // Envia o payload ao servidor destino
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(destinationSocket.getOutputStream()));
                    // Pieces around literal "[split]" markers are written back to back and flushed
                    // together, so "A[split]B" sends "AB", encoded in the platform default
                    // charset. The writer is left open, since closing it would close the socket.
                    for (String element : this.payload.split(Pattern.quote("[split]"))) {
                        writer.write(element);
                    }
                    writer.flush();

                    // Inicia threads para encaminhar dados
                    Socket destination = destinationSocket;
                    // The client-to-server copy relays at once because thisUp is false; only the
                    // reverse copy waits for the 101 reply.
                    Thread clientToDest = new Thread(() -> {
                        forwardData(clientSocket, destination, true, false);
                    });
                    Thread destToClient = new Thread(() -> {
                        forwardData(destination, clientSocket, true, true);
                    });

                    clientToDest.start();
                    destToClient.start();

                    // Aguarda término das threads
                    try {
                        // finally runs only after both copies have ended.
                        clientToDest.join();
                        destToClient.join();
                    } catch (InterruptedException e) {
                        // Thread interrompida durante a espera
                    }

                } else if ((this.typeConnection == 1) && (!SNI.isEmpty())) {

                    // Mode 1 connects over TCP first and then layers TLS on that socket; autoClose
                    // true means closing the TLS socket also closes the TCP one.
                    Socket destinationSocketTCP = new Socket();
                    vpnService.protect(destinationSocketTCP);
                    destinationSocketTCP.setSoTimeout(0);
                    clientSocket.setSoTimeout(0);
                    destinationSocketTCP.connect(new InetSocketAddress(hostToConnect, portToConnect));

                    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    destinationSocketSSL = ProxyCustom.destinationSocketSSL = (SSLSocket) factory.createSocket(destinationSocketTCP, hostToConnect, portToConnect, true);
                    vpnService.protect(destinationSocketSSL);

                    Log.d(TAG, "destinationSocket is connected");

                    SSLParameters params = destinationSocketSSL.getSSLParameters();
                    // Below API 24, neither hostname checking nor the server name is changed, so
                    // the handshake uses the socket defaults.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        params.setEndpointIdentificationAlgorithm(""); // do not verify hostname
                        // SNIHostName is only available from API 24
                        List<SNIServerName> sniHostNames = Collections.singletonList(new SNIHostName(SNI));
                        // Sends SNI rather than hostToConnect as the server name; SNIHostName
                        // throws for a name that is not a valid hostname, which the outer catch
                        // logs.
                        params.setServerNames(sniHostNames); // set SNI hostname
                    }
                    destinationSocketSSL.setSSLParameters(params);

                    try {
                        // A failed handshake returns before the payload is sent; finally still
                        // closes the client and the TLS socket.
                        destinationSocketSSL.startHandshake();
                        Log.d(TAG, "Handshake SSL bem-sucedido");
                    } catch (IOException e) {
                        Log.e(TAG, "Erro no handshake SSL: " + e.getMessage(), e);
                        return;
                    }

                    // Same payload writing as mode 0, but inside the TLS stream after the
                    // handshake.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(destinationSocketSSL.getOutputStream()));

                    for (String element : this.payload.split(Pattern.quote("[split]"))) {
                        writer.write(element);
                    }
                    writer.flush();

                    // Inicia threads para encaminhar dados
                    SSLSocket destination = destinationSocketSSL;
                    Thread clientToDest = new Thread(() -> {
                        forwardData(clientSocket, destination, true, false);
                    });
                    Thread destToClient = new Thread(() -> {
                        forwardData(destination, clientSocket, true, true);
                    });

                    clientToDest.start();
                    destToClient.start();

                    // Aguarda término das threads
                    try {
                        clientToDest.join();
                        destToClient.join();
                    } catch (InterruptedException e) {
                        // Thread interrompida durante a espera
                    }

                } else if ((this.typeConnection == 2) && (!SNI.isEmpty())) {

                    // Mode 2 uses the mode 1 TLS setup but sends no payload; both copies run with
                    // upMode false, so server bytes reach the client immediately.
                    Socket destinationSocketTCP = new Socket();
                    vpnService.protect(destinationSocketTCP);
                    destinationSocketTCP.setSoTimeout(0);
                    clientSocket.setSoTimeout(0);
                    destinationSocketTCP.connect(new InetSocketAddress(hostToConnect, portToConnect));

                    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    destinationSocketSSL = ProxyCustom.destinationSocketSSL = (SSLSocket) factory.createSocket(destinationSocketTCP, hostToConnect, portToConnect, true);
                    vpnService.protect(destinationSocketSSL);

                    Log.d(TAG, "destinationSocket is connected");

                    SSLParameters params = destinationSocketSSL.getSSLParameters();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        params.setEndpointIdentificationAlgorithm(""); // do not verify hostname
                        // SNIHostName is only available from API 24
                        List<SNIServerName> sniHostNames = Collections.singletonList(new SNIHostName(SNI));
                        params.setServerNames(sniHostNames); // set SNI hostname
                    }
                    destinationSocketSSL.setSSLParameters(params);

                    try {
                        destinationSocketSSL.startHandshake();
                        Log.d(TAG, "Handshake SSL bem-sucedido");
                    } catch (IOException e) {
                        Log.e(TAG, "Erro no handshake SSL: " + e.getMessage(), e);
                        return;
                    }

                    // Inicia threads para encaminhar dados
                    SSLSocket destination = destinationSocketSSL;
                    Thread clientToDest = new Thread(() -> {
                        forwardData(clientSocket, destination, false, false);
                    });
                    Thread destToClient = new Thread(() -> {
                        forwardData(destination, clientSocket, false, true);
                    });

                    clientToDest.start();
                    destToClient.start();

                    // Aguarda término das threads
                    try {
                        clientToDest.join();
                        destToClient.join();
                    } catch (InterruptedException e) {
                        // Thread interrompida durante a espera
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, "Erro ao processar requisição", ex);
            } finally {
                try {
                    // Each close has its own catch because the socket of the unused mode stays
                    // null (mode 0 leaves the TLS one null, modes 1 and 2 the plain one), and that
                    // failure must not skip the other closes.
                    if (!clientSocket.isClosed()) {
                        clientSocket.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (!destinationSocket.isClosed()) {
                        destinationSocket.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (!destinationSocketSSL.isClosed()) {
                        destinationSocketSSL.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    // Função para substituir palavras-chave por seus valores
    public static String formataPayload(String host, String port, String payload) {
        // Replaces the bracketed keywords first, then [host], [port], [host_port] and [hash].
        // Example: host "h", port "80" and "GET / [protocol][crlf]Host: [host_port][crlf][crlf]"
        // give "GET / HTTP/1.0\r\nHost: h:80\r\n\r\n". Values go through replaceAll as replacement
        // text, so a '$' or '\' in them is read as a group reference or escape.
        String newPayload = payload;
        for (Map.Entry<String, String> entry : keywords.entrySet()) {
            newPayload = newPayload.replaceAll(Pattern.quote(entry.getKey()), entry.getValue());
        }

        newPayload = newPayload.replaceAll(Pattern.quote("[host]"), host);
        newPayload = newPayload.replaceAll(Pattern.quote("[port]"), port);
        newPayload = newPayload.replaceAll(Pattern.quote("[host_port]"), host + ":" + port);
        // Uses the static hashDaApp, so the value is whatever the most recent constructor stored.
        newPayload = newPayload.replaceAll(Pattern.quote("[hash]"), hashDaApp);
        return newPayload;
    }
}
