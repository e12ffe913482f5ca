/*
 * Tests VpnServiceKaiho on a controller built directly by Robolectric. An AndroidHost alongside it
 * supplies the network state and the application for vibration. Most tests check that an event
 * makes the service stop itself: a start while another VPN is active, a restart with no intent, a
 * revoke, a stop call over a binder, or a transaction with the wrong interface token. The last
 * test checks that the vibration time reaches the vibrator.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceKaihoTest {
    private final AndroidHost host = new AndroidHost();
    private final ServiceController<VpnServiceKaiho> controller = Robolectric.buildService(VpnServiceKaiho.class).create();
    private final VpnServiceKaiho service = controller.get();

    @Test
    public void showsItsNotificationAndStopsWhenAnotherVpnIsActive() throws Exception {
        host.network(NetworkCapabilities.TRANSPORT_VPN);
        // The service still posts its foreground notification, with id 1 and title Kaiho VPN,
        // before it reacts to the active VPN transport by stopping.
        controller.withIntent(new Intent().putExtra("payload", "")).startCommand(0, 1);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Kaiho VPN", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertStopsBySelf();
    }

    @Test
    public void aStickyRestartWithoutItsIntentStopsTheService() throws Exception {
        // A null intent is what a sticky restart delivers; with no arguments to start from, the
        // service stops.
        service.onStartCommand(null, 0, 1);
        assertStopsBySelf();
    }

    /**
     * The stop may come after onStartCommand returns, so this polls up to 50 times 100 ms, five
     * seconds in all, before asserting.
     */
    private void assertStopsBySelf() throws InterruptedException {
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void onRevokeStopsTheService() {
        service.onRevoke();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void proxyCallsReachTheServiceAcrossABinder() throws Exception {
        IBinder stub = service.onBind(new Intent());
        // A binder from another process: no local interface, so asInterface hands out the Proxy.
        IBinder remote = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        IVpnService proxy = IVpnService.Stub.asInterface(remote);
        // Because queryLocalInterface answers null, asInterface wraps the binder in the Proxy
        // instead of returning the stub, so each call is marshalled through transact and Parcels.
        assertFalse(proxy == stub);
        assertFalse(proxy.isRunning());
        // stop arrives at the stub as a transaction and stops the service, just as a local call
        // would.
        proxy.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecurityExceptionInATransactionStopsTheService() throws Exception {
        Parcel data = Parcel.obtain();
        // The wrong interface token makes the stub's token check throw SecurityException; the
        // transaction answers false and the service stops itself.
        data.writeInterfaceToken("another.Interface");
        // Rewinds the parcel so the stub reads the token from the start.
        data.setDataPosition(0);
        assertFalse(service.onBind(new Intent()).transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void vibratesForTheGivenTime() {
        // The 600 ms passed to vibrarCelular must reach the Vibrator unchanged.
        Vibrate.vibrarCelular(host.app, 600);
        assertEquals(600, shadowOf(host.app.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
