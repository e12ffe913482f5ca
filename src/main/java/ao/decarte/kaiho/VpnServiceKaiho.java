/*
 * Runs a VPN tunnel as a foreground service: onStartCommand posts the notification, then a worker
 * thread builds a ProxyCustom from the intent extras and, for up to five attempts, connects it,
 * builds the tun interface with configure and launches pdnsd and tun2socks through start. While
 * connected it may deduct one unit of stored time per second and leaves when time runs out or the
 * shared VpnDataStore flag is cleared. mRunning and mInterface are shared by the worker, binder
 * calls and lifecycle callbacks, and both teardown methods kill the helpers through their pid
 * files before closing the interface.
 */
package ao.decarte.kaiho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class VpnServiceKaiho extends VpnService {
    private static String TAG = VpnServiceKaiho.class.getSimpleName();
    /**
     * Returned from every bind, so a bound client can read mRunning or stop the service.
     */
    private final IBinder mBinder = new VpnBinder();
    /**
     * Replaced on each start command's worker thread; stopMe disconnects it.
     */
    private ProxyCustom proxy;
    /**
     * Decides whether teardown kills the native helpers, and whether the other-VPN check in the
     * retry loop applies.
     */
    private boolean mRunning = false;
    private static final boolean DEBUG = false;
    /**
     * The tun descriptor from configure; stays null if establish returns null.
     */
    private ParcelFileDescriptor mInterface;
    public PreferencesHelper prefs;
    VpnDataStore vpnDataStore;


    @Override
    public void onRevoke() {
        // Called when VPN permission is taken away; the tunnel is torn down before the superclass
        // handles it.
        stopMe();
        super.onRevoke();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopMe();
        super.onDestroy();
    }

    class VpnBinder extends IVpnService.Stub {
        @Override
        public boolean isRunning() {
            return mRunning;
        }

        @Override
        public void stop() {
            stopMe();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            try {
                // A SecurityException from any transaction stops the whole service and reports the
                // call as unhandled instead of passing the exception to the caller.
                return super.onTransact(code, data, reply, flags);
            } catch (SecurityException e) {
                stopMe();
                return false;
            }
        }
    }

    private void sleep(int time) {
        try {
            // Interrupts and other exceptions are swallowed, so the wait can end early without
            // notice.
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    private void stopMe() {
        if (proxy != null) {
            proxy.disconnect(1);
        }
        // The pid files exist only once start() has launched the native helpers; mRunning is set
        // once it has handed them the tun fd, or when it fails after launching them.
        if (mInterface != null && mRunning) {
            stopForeground(true);
            String path = getFilesDir() + "/tun2socks.pid";
            UtilityJava.killPidFile(path);
            path = getFilesDir() + "/pdnsd.pid";
            UtilityJava.killPidFile(path);
            try {
                mInterface.close();
            } catch (Exception e) {
            }
        } else if (mInterface != null) {
            try {
                mInterface.close();
            } catch (Exception e) {
            }
        }
        // stopSelf leads to onDestroy, which runs stopMe again; by then mRunning is false, so only
        // the disconnect and the close are repeated.
        mRunning = false;
        stopSelf();
    }

    /**
     * Same interface teardown as stopMe but keeps the service alive, so the retry loop can
     * establish a new interface. Unlike stopMe it leaves proxy alone; the caller disconnects it
     * first.
     */
    private void stopMeButNotService() {
        if (mInterface != null && mRunning) {
            stopForeground(true);
            String path = getFilesDir() + "/tun2socks.pid";
            UtilityJava.killPidFile(path);
            path = getFilesDir() + "/pdnsd.pid";
            UtilityJava.killPidFile(path);
            try {
                mInterface.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mInterface != null) {
            try {
                mInterface.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Notification.Builder builder;

        // Criar canal de notificação caso necessário
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE gives the foreground notification a channel on API 26 and later
            // while keeping the channel's notifications from showing; recreating an existing id
            // does not add a second channel.
            String channelId = "ao.decarte.kaiho";
            NotificationChannel notificationChannel = Vibrate$$ExternalSyntheticApiModelOutline0.createNotificationChannel(channelId, "Kaiho", NotificationManager.IMPORTANCE_NONE);
            ((NotificationManager) Objects.requireNonNull(Vibrate$$ExternalSyntheticApiModelOutline0.getSystemServiceOf(this, NotificationManager.class))).createNotificationChannel(notificationChannel);
            builder = Vibrate$$ExternalSyntheticApiModelOutline0.createNotificationBuilder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }

        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone;
        // tapping the notification opens MainActivity.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), pendingFlags);

        Notification notification = builder.setContentTitle("Kaiho VPN").setContentText("Liberte-se da censura").setSmallIcon(R.drawable.ic_launcher_foreground).setContentIntent(pendingIntent).build();
        // Android 14 needs a foreground-service type, passed here as special use through the
        // wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Vibrate$$ExternalSyntheticApiModelOutline0.startForegroundWithType(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }

        // Both are set before the worker starts, so the thread sees them from its first step.
        prefs = PreferencesHelper.getInstance(getApplicationContext());
        vpnDataStore = VpnDataStore.getInstance();

        // Connecting, the per-second timer and the sleeps all block, so they run on their own
        // thread and START_STICKY is returned at once.
        new Thread(() -> {
            // START_STICKY recreates the service without its intent: with nothing to connect to, it stops.
            if (intent == null) {
                stopMe();
                return;
            }
            String hostPayload = intent.getStringExtra("hostPayload");
            String portPayload = intent.getStringExtra("portPayload");
            String hostToConnect = intent.getStringExtra("hostToConnect");
            // portToConnect falls back to 80 and typeConnection to 0; missing string extras arrive
            // as null and go to ProxyCustom unchanged.
            int portToConnect = intent.getIntExtra("portToConnect", 80);
            String sni = intent.getStringExtra("sni");
            int typeConnection = intent.getIntExtra("typeConnection", 0);
            String payload = intent.getStringExtra("payload");
            String sshUser = intent.getStringExtra("sshUser");
            String sshPassword = intent.getStringExtra("sshPassword");
            String hashDaApp = intent.getStringExtra("hashDaApp");

            proxy = new ProxyCustom(VpnServiceKaiho.this, hostPayload, portPayload, payload, hostToConnect, portToConnect, sni, typeConnection, sshUser, sshPassword, hashDaApp);
            // Counts failed attempts; setting it to 5 ends the loop with no further try.
            int i = 0;

            while (i < 5) {
                // Another VPN is already active and this service has not started its own
                if (!mRunning && checkVpnStatus()) {
                    i = 5;
                } else {
                    // A successful connect is not enough: the shared flag must still be set, so a
                    // stop requested during connect skips configuration.
                    boolean connectionEstablished = proxy.connect();
                    if (connectionEstablished && vpnDataStore.isVpnRunning()) {
                        try {
                            configure();
                            // If establish returned null this throws, and the empty catch below
                            // passes straight to the retry check.
                            int fd = mInterface.getFd();
                            String ssh_host = proxy.sshC.host;
                            // tun2socks gets the SSH client's host and local port as its SOCKS
                            // server.
                            int ssh_port = proxy.sshC.localPort;
                            start(fd, ssh_host, ssh_port);
                            Vibrate.vibrarCelular(getApplicationContext(), 600);

                            // Loops once per second while status_connection is 2: deducts one from
                            // the stored time when prefs allow, then leaves once timeVpn is zero
                            // or below or the shared flag is cleared.
                            while (proxy.status_connection == 2) {
                                if (prefs.getPodeDescontar()) {
                                    prefs.addTime(-1);
                                }

                                if (prefs.getValue("timeVpn") <= 0 || !vpnDataStore.isVpnRunning()) {
                                    break;
                                }
                                sleep( 1000 );
                            }

                        } catch (Exception e) {
                        }
                        // Pause before the retry decision, whether the session above ran or
                        // failed.
                        sleep(1500);
                    }
                    // Retries only while time remains, the VPN is still wanted and
                    // status_connection is not 1; each retry disconnects with 0 and rebuilds the
                    // interface inside the same service. Example: three drops in a row leave i at
                    // 3, so two attempts remain before the loop ends.
                    if (prefs.getValue("timeVpn") > 0 && vpnDataStore.isVpnRunning() && proxy.status_connection != 1) {
                        proxy.disconnect(0);
                        stopMeButNotService();
                        Vibrate.vibrarCelular(getApplicationContext(), 200);
                        i++;
                    } else {
                        i = 5;
                    }
                }
            }

            // Reached after five failed attempts, expired time, a cleared flag or another active
            // VPN.
            stopMe();
        }).start();

        return START_STICKY;
    }

    /**
     * Scans each network the ConnectivityManager reports and returns true at the first with a VPN
     * transport; with no networks it returns false. Once this service's own tunnel is up, mRunning
     * is true and the caller skips this check.
     */
    private boolean checkVpnStatus() {
        boolean isVpn = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        NetworkCapabilities networkCapabilities;
        for (Network network : networks) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                isVpn = true;
                break;
            }
        }

        return isVpn;
    }

    void configure() {
        Builder builder = new Builder();
        builder.setSession("Kaiho VPN");
        builder.setMtu(1500);
        builder.addAddress("26.26.26.1", 24);
        builder.addRoute("0.0.0.0", 0);

        // Listed packages bypass the tunnel; addDisallowedApplication throws for a package that is
        // not installed, and the empty catch lets the rest still be added.
        List<String> disallowedApps = Arrays.asList(
                "com.utorrent.client",
                "com.bittorrent.client",
                "com.delphicoder.flud",
                "hu.tagsoft.ttorrent.lite",
                "com.frostwire.android",
                "intelligems.torrdroid",
                "org.proninyaroslav.libretorrent",
                "com.vuze.android.remote",
                "com.sibsint.mcxwallet",
                "com.emanuelef.remote_capture"
                ,
                "com.lbe.parallel.intl",
                "com.parallel.space.pro",
                "com.lbe.parallel.intl.arm32",
                "com.lbe.parallel.intl.arm64",
                "com.bluestacks.bstfolder"
        );

        for(int i = 0; i < disallowedApps.size(); i++) {
            try {
                builder.addDisallowedApplication(disallowedApps.get(i));
            } catch (Exception e) {
            }
        }

        List<String> dnsList = Arrays.asList(
                "8.8.8.8",
                "8.8.4.4"
        );

        for (int i = 0; i < dnsList.size(); i++)
            builder.addDnsServer(dnsList.get(i));
        // Returns null when the app is not prepared for VPN use, which the caller meets at getFd.
        mInterface = builder.establish();
    }

    /**
     * Starts pdnsd, then tun2socks pointed at the local SOCKS port from the SSH client. Only after
     * the tun fd is handed over does it mark the service running, save on a failure, where it is
     * marked just before stopMe so that the helpers are killed.
     */
    private void start(int fd, String ssh_host, int ssh_port) {
        UtilityJava.makePdnsdConf(this, "8.8.8.8", 53);
        UtilityJava.exec(String.format(Locale.US, "%s/libpdnsd.so -c %s/pdnsd.conf", this.getApplicationInfo().nativeLibraryDir, this.getFilesDir()));
        // The command line carries the tun fd number and a unix socket path under dataDir; the
        // descriptor itself is sent over that socket below.
        String cmd = String.format(Locale.US, "%s/libtun2socks.so --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.0 --socks-server-addr %s:%d --tunfd %d --tunmtu 1500 --loglevel 3 --pid %s/tun2socks.pid --sock %s/sock_path",
                this.getApplicationInfo().nativeLibraryDir, ssh_host, ssh_port, fd, this.getFilesDir(), this.getApplicationInfo().dataDir);
        cmd += " --dnsgw 26.26.26.1:8091";
        cmd += " --udpgw-remote-server-addr 127.0.0.1:7300";
        int ret = UtilityJava.exec(cmd);
        // On launch failure the service stops and pdnsd is killed.
        if (ret != 0) {
            mRunning = true;
            stopMe();
            return;
        }
        // Sends the fd up to five times, sleeping 1, 2, 3, 4 and 5 seconds after each -1, which
        // gives tun2socks time to open its socket; the worst case waits 15 seconds in all.
        for (int i = 0; i < 5; i += 1) {
            ret = SystemJava.sendfd(fd, this.getApplicationInfo().dataDir + "/sock_path");
            if (ret != -1) break;
            try {
                Thread.sleep(1000 * (i + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ret == -1) {
            mRunning = true;
            stopMe();
            return;
        }
        mRunning = true;
    }

}
