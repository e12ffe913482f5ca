/*
 * Process-wide singleton holding two flags, whether the VPN should be running and whether the
 * request came from a client. Each accessor is synchronized on the one instance, so a write from
 * one thread is visible to the service's worker thread.
 */
package ao.decarte.kaiho;

public class VpnDataStore {
    private static final VpnDataStore instance = new VpnDataStore();

    private VpnDataStore() {}

    public static VpnDataStore getInstance() {
        return instance;
    }

    private boolean isVpnRunning = false;
    private boolean isFromClient = false;

    public synchronized void setVpnRunning(boolean isRunning) {
        this.isVpnRunning = isRunning;
    }

    public synchronized boolean isVpnRunning() {
        return isVpnRunning;
    }

    public synchronized boolean isFromClient(){
        return isFromClient;
    }
    public synchronized void setIsFromClient(boolean isFromClient){
        this.isFromClient = isFromClient;
    }
}
