package ao.decarte.kaiho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterView;

import javax.net.ssl.SNIHostName;

/**
 * Thin wrappers around platform calls that exist only on newer API levels. Callers must check the
 * level themselves.
 */
public final class Vibrate$$ExternalSyntheticApiModelOutline0 {
    /**
     * Notification.Builder with a channel id requires API 26.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * NotificationChannel exists from API 26.
     */
    public static NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i6) {
        return new NotificationChannel(str, charSequence, i6);
    }

    /**
     * startForegroundService requires API 26.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * getSystemService(Class) requires API 23.
     */
    public static Object getSystemServiceOf(VpnServiceKaiho vpnServiceKaiho, Class cls) {
        return vpnServiceKaiho.getSystemService(cls);
    }

    public static SNIHostName createSniHostName(String str) {
        return new SNIHostName(str);
    }

    public static void doNothing() {
    }

    /**
     * The typed startForeground overload requires API 29.
     */
    public static void startForegroundWithType(VpnServiceKaiho vpnServiceKaiho, int i6, Notification notification, int i7) {
        vpnServiceKaiho.startForeground(i6, notification, i7);
    }

    public static void setViewAutofillImportance(FlutterView flutterView, int i6) {
        flutterView.setImportantForAutofill(i6);
    }
}
