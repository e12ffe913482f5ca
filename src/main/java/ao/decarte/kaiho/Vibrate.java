package ao.decarte.kaiho;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibrate {

    /**
     * Vibrates for tempo milliseconds. Does nothing when the device has no vibrator or the service
     * is unavailable.
     */
    public static void vibrarCelular(Context context, long tempo) {
        // Obter o serviço de vibração
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Verificar se o dispositivo suporta vibração
        if (vibrator != null && vibrator.hasVibrator()) {
            // Para versões mais recentes do Android (API 26 ou superior)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Usando VibrationEffect para controlar a vibração
                vibrator.vibrate(VibrationEffect.createOneShot(tempo, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                // Para versões antigas do Android (API 25 ou inferior)
                vibrator.vibrate(tempo);
            }
        }
    }
}
