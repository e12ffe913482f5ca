/*
 * Opens an SSH session with JSch to loopback port 2002, the local relay run by ProxyCustom, then
 * forwards a free local port to port 1234 on the server's loopback. Liveness is checked by an
 * HTTPS GET sent through that forwarded port as a SOCKS proxy. A background thread starts one such
 * check each second while the session is connected, and isConnected() runs one synchronously.
 */
package ao.decarte.kaiho;

import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class SSHConnection {
    public Session client;
    String host = "127.0.0.1";
    int port = 2002;
    /**
     * Default used until connect() assigns the allocated port; a ping before that targets this
     * value.
     */
    int localPort = 2016;
    public boolean connect(String username, String password) {
        try {
            // Waits 1.5 s before opening the session; an interrupt only shortens the wait.
            Thread.sleep(1500);
        }catch(InterruptedException ie){
        }
        try {
            // Crie uma instância do JSch
            JSch jsch = new JSch();

            // Crie uma sessão
            client = jsch.getSession(username, host, port);
            client.setPassword(password);
            // Desabilite a verificação de chave do host
            client.setConfig("StrictHostKeyChecking", "no");
            System.out.println("Creating connection to server:" + host);

            // Conecte-se ao servidor
            client.connect();
            System.out.println("Connected to server, initializing Port forwarding ");
            // Configure o encaminhamento de porta
            localPort = PortAllocatorV1.findFreePort();
            int remotePort = 1234;  // Porta remota
            client.setPortForwardingL(localPort, "127.0.0.1", remotePort);
            System.out.println("SOCKS5 Proxy iniciado na porta: "+localPort);

            // The pings end with this session, when it is disconnected or its connection drops.
            Session session = client;
            new Thread(() -> {
                while (session.isConnected()) {
                    try {
                        // Each call queues a new AsyncTask, and execute() runs them one at a time
                        // on a shared background executor. With 5 s timeouts, slow pings pile up
                        // behind each other while this loop keeps adding one per second.
                        pingPongAsync();
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }).start();
            return true;
        } catch (Exception e) {
            Log.e("SSHConnection", "ERROR ON CONNECT SSH", e);
            return false;
        }
    }

    /**
     * Any failure, including a non-success HTTP status, reports false; the call can block up to
     * the connect plus read timeouts.
     */
    public boolean isConnected() {
        try {
            return pingPong();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Swallows the exception thrown when connect() never created a session.
     */
    public void disconnect() {
        try {
            // Desconecte a sessão
            client.disconnect();
        } catch (Exception ex) {
        }
    }

    public boolean pingPong() {
        try {
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, localPort));

            URL url = new URL("https://meuip.com/api/meuip.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            System.out.println("Response Code: " + responseCode);

            // getInputStream throws for 4xx and 5xx codes, so only a success status with a
            // readable body returns true.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            System.out.println(response);

            return true;
        } catch (Exception e) {
            System.out.println("ERRO NO PING MEUIP:");
            e.printStackTrace();
            return false;
        }
    }

    public void pingPongAsync() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return pingPong();
            }
            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread after the background ping; failures are only logged.
                if (!success) {
                    Log.e("SSHConnection", "Ping falhou!");
                }
            }
        }.execute();
    }
}
