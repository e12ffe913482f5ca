package ao.decarte.kaiho;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays the system's part that Robolectric leaves out, for the launcher and the tests: a new app
 * process running the real MainActivity, the start, binding and stopping of VpnServiceKaiho, the
 * running-services list, the network state, VPN consent, the helpers' nativeLibraryDir and a real
 * file descriptor from VpnService.Builder.establish.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    public ServiceController<VpnServiceKaiho> service;
    private final ComponentName component = new ComponentName(app, VpnServiceKaiho.class);

    public AndroidHost() {
        // A new process: no singleton or start is left from an earlier one.
        ShadowHostContext.started.clear();
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "instance", null);
        // A binding with flags 0 is answered only once the service runs (see update).
        shadowOf(app).declareComponentUnbindable(component);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A method-channel call as the Flutter screen sends it. */
    public Object call(String method, Map<String, Object> arguments) {
        Object answer = activity.getFlutterEngine().getDartExecutor().invokeMethod("vpn_handle", method, arguments);
        update();
        return answer;
    }

    /** Lets the app run for the given seconds. */
    public void sleep(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            update();
        }
    }

    public void network(int transport) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public void consent(boolean given) {
        ShadowVpnService.setPrepareResult(given ? null : new Intent("android.net.vpn.PREPARE"));
    }

    /** Starts, binds and destroys the service as the system would, then runs the main looper. */
    public void update() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        Intent started = ShadowHostContext.started.poll();
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(VpnServiceKaiho.class, started).create();
                setRunning(true);
                IBinder binder = service.get().onBind(started);
                for (var connection : new LinkedHashSet<>(shadowApp.getBoundServiceConnections())) {
                    connection.onServiceConnected(component, binder);
                }
            }
            service.withIntent(started).startCommand(0, 1);
        }
        Intent stopped = shadowApp.getNextStoppedService();
        if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            setRunning(false);
            for (var connection : new LinkedHashSet<>(shadowApp.getBoundServiceConnections())) {
                connection.onServiceDisconnected(component);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's process ends: a running service is destroyed. */
    public void close() {
        if (service != null) {
            service.destroy();
        }
    }

    private void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = component;
            info.started = true;
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** Keeps the intents that startForegroundService hands the system (Robolectric lists bindings among its starts). */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowHostContext extends ShadowContextImpl {
        static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            started.add(intent);
            return super.startForegroundService(intent);
        }
    }

    /**
     * The system's side of VpnService.Builder: addresses, routes and DNS servers are taken as they
     * are (their parsing is libcore's, which the JVM lacks), and the tun device's plain stand-in is
     * a file in filesDir, opened for reading and writing.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            return ParcelFileDescriptor.open(new File(context.getFilesDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }
}
