package ao.decarte.kaiho;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    // nome do canal de metodos partilhado com o Flutter.
    private static final String CHANNEL = "vpn_handle";

    /*
     * armazena o estado do servico VPN, por padrao o valor inicial e false,
     * indicando que o servico VPN nao esta em execucao.
     */
    private boolean mRunning = false;

    // Guarda se o VPN deve estar em execucao.
    VpnDataStore vpnDataStore = VpnDataStore.getInstance();

    public PreferencesHelper prefs;

    /*
     * Implementando um objeto 'anonimo' que define a conexao entre este
     * com o serviço VPN. Este objeto implementa a ServiceConnection que e uma interface.
     * Como o objeto e definido como uma instancia anonima, significa que este nao sera
     * reutilizado apenas para esta expecifica relacao com este Service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Metodo chamado quando a conexao com o serviço VPN e estabelecida.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface can return the service's own Stub when it runs in this process,
            // otherwise a Proxy.
            mBinder = IVpnService.Stub.asInterface(iBinder);

            try {
                // Verificando o estado do Serviço (VPN) se esta ativo.
                mRunning = mBinder.isRunning();
            } catch (Exception e) {
                // If the call fails, mRunning keeps the false set by checkState.
                e.printStackTrace();
            }

        }

        // Metodo chamado quando a conexao com o serviço VPN e interrompida.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // destroi a instancia do Binder.
            mBinder = null;
        }
    };

    // Define a instancia IVpnService que e usada para interagir com o serviço VPN.
    private IVpnService mBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = PreferencesHelper.getInstance(getApplicationContext());
        // Binding with flags 0 does not create the service. The connection is only delivered once
        // the service has been started.
        checkState();

        // Regista o canal de metodos usado pela interface Flutter.
        new MethodChannel(getFlutterEngine().getDartExecutor(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // Method names unknown here are answered with false, not notImplemented.
                    if (call.method.equals("isVpnActive")) {
                        // caso o tunnel VPN application esteja ativo retorne true caso este não esteja retorne false.
                        result.success(checkVpnStatus());
                    } else if (call.method.equals("requestPermission")) {
                        // solicite autorização de VPN para usar o tunnel VPN e exibir interface do usuario.
                        result.success(requestVpnPermission());
                    } else if (call.method.equals("isWifiActive")) {
                        result.success(checkWifiStatus());
                    } else if (call.method.equals("isVpnServiceActive")) {
                        result.success(isVpnServiceRunning(this, VpnServiceKaiho.class));
                    } else if (call.method.equals("iniciarVpn")) {
                        vpnDataStore.setVpnRunning(true);
                        // getValue returns 300 when "timeVpn" was never stored and clamps
                        // negatives to 0. The service only starts while remaining time is above
                        // zero.
                        if(prefs.getValue("timeVpn") > 0) {
                            String hash = SSHConfigV2.buscar_hash_do_app(getPackageManager(), getPackageName());
                            // portToConnect and typeConnection are unboxed into int parameters, so
                            // a missing argument throws NullPointerException inside this handler.
                            startVpnServiceKaiho(
                                    call.argument("hostPayload"),
                                    call.argument("portPayload"),
                                    call.argument("hostToConnect"),
                                    call.argument("portToConnect"),
                                    call.argument("sni"),
                                    call.argument("typeConnection"),
                                    call.argument("payload"),
                                    call.argument("sshUser"),
                                    call.argument("sshPassword"),
                                    hash
                            );
                            result.success(true);
                        }else{
                            result.success(false);
                        }
                    } else if (call.method.equals("stopVpn")) {
                        vpnDataStore.setVpnRunning(false);
                        stopVpn();
                        result.success(true);
                    } else if (call.method.equals("getTimeVpn")) {
                        result.success(prefs.getValue("timeVpn"));
                    } else if(call.method.equals("addTimeVpn")) {
                        // The added time is written while podeDescontar is false, and the flag is
                        // then set back to true. All three writes go through apply.
                        prefs.setPodeDescontar(false);
                        prefs.addTime(call.argument("addTime"));
                        prefs.setPodeDescontar(true);
                        result.success(true);
                    } else if (call.method.equals("setPodeDescontar")) {
                        prefs.setPodeDescontar(call.argument("podeDescontar"));
                        result.success(true);
                    } else if (call.method.equals("getPodeDescontar")) {
                        result.success(prefs.getPodeDescontar());
                    } else {
                        result.success(false);
                    }
                });

    }

    // The binding made by checkState ends with the activity; stopVpn may have ended it already.
    @Override
    protected void onDestroy() {
        try {
            getActivity().unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public boolean checkVpnStatus() {

        // Obtendo o gerenciador recuperar parâmetros VPN (virtual private network)
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = null;

        if (connectivityManager != null) {

            // getActiveNetwork only exists from API 23. Older versions scan every network and stop
            // at the first VPN one. If none matches, the last network's capabilities fail the
            // final check.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                Network[] networks = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    capabilities = connectivityManager.getNetworkCapabilities(network);
                    if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        break;
                    }
                }

            } else {
                // From API 23 on, only the active network counts. A VPN that is up but not active
                // reports false.
                Network activeNetwork = connectivityManager.getActiveNetwork();
                capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            }

            return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));

        }

        return false;
    }

    // Verifica se o dispositivo está conectado a algum Wi-Fi.
    private boolean checkWifiStatus() {


        // recuperando gerenciador que armazena informações sobre as redes Wi-Fi ativas no dispositivo.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = null;

        if (connectivityManager != null) {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                Network[] networks = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    capabilities = connectivityManager.getNetworkCapabilities(network);
                    if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        break;
                    }
                }

            } else {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            }

            return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

        }


        return false ;

    }

    private void startVpnServiceKaiho(
            String hostPayload,
            String portPayload,
            String hostToConnect,
            int portToConnect,
            String sni,
            int typeConnection,
            String payload,
            String sshUser,
            String sshPassword,
            String hashDaApp) {

        Intent intent = new Intent(getActivity(), VpnServiceKaiho.class);
        intent.putExtra("hostPayload", hostPayload);
        intent.putExtra("portPayload", portPayload);
        intent.putExtra("hostToConnect", hostToConnect);
        intent.putExtra("portToConnect", portToConnect);
        intent.putExtra("sni", sni);
        intent.putExtra("typeConnection", typeConnection);
        intent.putExtra("payload", payload);
        intent.putExtra("hashDaApp", hashDaApp);
        intent.putExtra("sshUser", sshUser);
        intent.putExtra("sshPassword", sshPassword);

        checkState(intent);

        // From API 26, a service started this way must call startForeground shortly after
        // starting, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // Permite que o Aplicativo solicite permissão VPN ao usuario para inicializar o Servico VPN
    private boolean requestVpnPermission() {

        // prepare returns null when VPN consent was already given. Otherwise the consent screen is
        // shown and false is returned at once, so the user's answer is not reported through this
        // call.
        Intent intentPrepare = VpnServiceKaiho.prepare(MainActivity.this);

        if (intentPrepare != null) {
            startActivityForResult(intentPrepare, 100);
            return false;
        } else {
            return true;
        }

    }

    // metodo para poder verificar se o servico ta sendo executado ou n.
    public static boolean isVpnServiceRunning(Context context, Class<?> serviceClass) {
        boolean foregroundOrStarted = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {

        // From API 26, getRunningServices only lists this app's own services. MAX_VALUE puts no
        // limit on the list length.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if (serviceClass.getName().equals(service.service.getClassName())) {
                                // Up to API 22 the service counts only if foreground; above that,
                                // only if started. The loop ends at the first entry matching the
                                // class name.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (service.foreground) {
                                        foregroundOrStarted = true;
                                    }
                                }
                            
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (service.started) {
                                        foregroundOrStarted = true;
                                    }
                                }
                                break;
                            }
            }

        }

        return foregroundOrStarted;
    }

    // Metodo que vai desligar o servico do VPN, se estiver em funcionamento.
    private void stopVpn() {

        Intent intent = new Intent(getActivity(), VpnServiceKaiho.class);

        // Stopping goes through the binder first, then unbinds. unbindService throws if the
        // connection is no longer bound, which is why it sits in its own try.
        if (mBinder != null) {
            try {
                mBinder.stop();
            } catch (Exception ignored) { }
            try {
                getActivity().unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBinder = null;
        }

        // stopService runs even with no binder, so a started but unbound service is still stopped.
        stopService(intent);

    }

    /**
     * Verifica se o serviço VPN esta ligado ou desligado
     */
    private void checkState(Intent intent) {
        // mRunning is set again only in onServiceConnected.
        mRunning = false;
        if (mBinder == null) {
            // With flags 0 the bind does not create the service. The startForegroundService call
            // that follows is what starts it.
            getActivity().bindService(intent, mConnection, 0);
        }
    }

    /**
     * Verificar o estado do Servico VPN sobrecarga.
     */
    private void checkState() {
        mRunning = false;
        if (mBinder == null) {
            Intent intent = new Intent(getActivity(), VpnServiceKaiho.class);
            getActivity().bindService(intent, mConnection, 0);
        }
    }

}
