/*
 * Static one-line wrappers around newer platform calls: a notification channel and a builder tied
 * to it, foreground start with a service type, a system-service lookup by class, SNI host names
 * and autofill importance. VpnServiceKaiho calls its wrappers only inside its own matching SDK
 * version checks.
 */
package ao.decarte.kaiho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterView;

import javax.net.ssl.SNIHostName;

public final class Vibrate$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns whatever startForegroundService returns for the activity's intent, the started
     * component's name.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static Object getSystemServiceOf(VpnServiceKaiho vpnServiceKaiho, Class serviceClass) {
        return vpnServiceKaiho.getSystemService(serviceClass);
    }

    public static SNIHostName createSniHostName(String hostname) {
        return new SNIHostName(hostname);
    }

    public static void doNothing() {
    }

    /**
     * Passes the service-type argument to the three-argument startForeground; VpnServiceKaiho uses
     * it only on Android 14 and later, with the special-use type.
     */
    public static void startForegroundWithType(VpnServiceKaiho vpnServiceKaiho, int id, Notification notification, int foregroundServiceType) {
        vpnServiceKaiho.startForeground(id, notification, foregroundServiceType);
    }

    public static void setViewAutofillImportance(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }
}
