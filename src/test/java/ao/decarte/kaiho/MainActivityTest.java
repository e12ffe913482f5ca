/*
 * Drives MainActivity through its vpn_handle method channel, checking its launch theme, the stored
 * VPN time and deduction flag, the network it reports, the VPN consent prompt, its service
 * binding, and the answers for a start without time and for an unknown method. JUnit builds a new
 * instance for each test, so each test gets its own AndroidHost. Because the host constructor
 * resets the PreferencesHelper singleton, each test starts from the stored defaults.
 */
package ao.decarte.kaiho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkCapabilities;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void startsWithLaunchThemeAndAnswersTheChannel() {
        TypedValue background = new TypedValue();
        host.activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.drawable.launch_background, background.resourceId);
        // 300 is what an unset timeVpn reads as, so a new host answers it before any time is
        // added.
        assertEquals(300, host.call("getTimeVpn", null));
    }

    @Test
    public void addsTimeAndPausesDeduction() {
        assertEquals(true, host.call("setPodeDescontar", Map.of("podeDescontar", false)));
        assertEquals(false, host.call("getPodeDescontar", null));
        assertEquals(true, host.call("addTimeVpn", Map.of("addTime", 60)));
        // 360 is the default 300 plus the 60 added; turning deduction off leaves the time
        // untouched.
        assertEquals(360, host.call("getTimeVpn", null));
        // addTimeVpn leaves deduction allowed again.
        assertEquals(true, host.call("getPodeDescontar", null));
    }

    @Test
    public void reportsTheActiveNetwork() {
        // network replaces the active network's capabilities each time, so after the second call
        // only the VPN transport is set and Wi-Fi reads false.
        host.network(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(true, host.call("isWifiActive", null));
        assertEquals(false, host.call("isVpnActive", null));
        host.network(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(false, host.call("isWifiActive", null));
        assertEquals(true, host.call("isVpnActive", null));
    }

    @Test
    public void requestPermissionShowsConsentOnlyWhenNotGiven() {
        host.consent(true);
        assertEquals(true, host.call("requestPermission", null));
        // With consent given, prepare returns null and no consent screen is launched; without it,
        // the PREPARE intent is started for a result and the call answers false.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        host.consent(false);
        assertEquals(false, host.call("requestPermission", null));
        assertNotNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void destroyingTheActivityUnbindsTheService() {
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Each MainActivity binds the service on setup, so the host's activity and the second one
        // hold two connections, and destroying the second removes only its own.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        second.destroy();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void noStartWithoutTimeAndFalseForUnknownMethods() {
        // Taking 300 from the default 300 leaves 0 seconds, so the start that follows answers
        // false and no service is created.
        host.call("addTimeVpn", Map.of("addTime", -300));
        assertEquals(false, host.call("iniciarVpn", Map.of()));
        assertEquals(false, host.call("isVpnServiceActive", null));
        assertNull(host.service);
        assertEquals(false, host.call("noSuchMethod", null));
    }
}
