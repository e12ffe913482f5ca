package ao.decarte.kaiho;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static final String PREF_NAME = "kaihovpn";
    private SharedPreferences sharedPreferences;
    private static PreferencesHelper instance;

    // Construtor privado
    private PreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Método estático para obter a instância única de PreferencesHelper
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton holds no reference to an
            // Activity.
            instance = new PreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Método para definir um valor em SharedPreferences
    public void setValue(String key, int value) {
        // atualizar dados de SharedPreferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    // Método para ler um valor de SharedPreferences
    public int getValue(String key) {
        // Never-written keys read as 300. Stored negatives read as 0.
        int val = sharedPreferences.getInt(key, 300);
        if (val <= 0) {
            val = 0;
        }

        return val;
    }


    // para poder descontar o tempo, caso o vpn esteja ligado
    public void setPodeDescontar(boolean podeDescontar) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("podeDescontar", podeDescontar);
        editor.apply();
    }

    public boolean getPodeDescontar() {
        // Until something is stored, deducting is allowed.
        return sharedPreferences.getBoolean("podeDescontar", true);
    }

    public void addTime(int novoTempo) {
        int valorAtual = getValue("timeVpn");
        // The clamped value is the base. Stored -5 plus 60 gives 60; an unset key plus 60 gives
        // 360. Read and write are not atomic.
        setValue("timeVpn", valorAtual + novoTempo);
    }

}
