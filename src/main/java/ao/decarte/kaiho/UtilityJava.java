package ao.decarte.kaiho;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class UtilityJava {

    // Escreve o pdnsd.conf em filesDir a partir do modelo R.string.pdnsd_conf.
    public static void makePdnsdConf(Context context, String dns, int port) {
        File filesDir = context.getFilesDir();
        String conf = context.getString(R.string.pdnsd_conf, filesDir.toString(), dns, port);
        try (FileWriter writer = new FileWriter(new File(filesDir, "pdnsd.conf"))) {
            writer.write(conf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Inicia o processo sem esperar por ele: 0 quando arrancou, -1 quando nao foi possivel.
    public static int exec(String cmd) {
        try {
            new ProcessBuilder(cmd.split(" ")).inheritIO().start();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Termina o processo cujo pid esta no ficheiro e apaga o ficheiro.
    public static void killPidFile(String path) {
        File file = new File(path);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String pid = reader.readLine().trim();
            new ProcessBuilder("kill", pid).start().waitFor();
        } catch (Exception e) {
        }
        file.delete();
    }
}
