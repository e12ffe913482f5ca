package ao.decarte.kaiho;

public class SystemJava {

    // Carrega a biblioteca nativa
    static {
        System.loadLibrary("system"); // Nome da biblioteca gerada
    }

    // Método nativo genérico para sendfd
    public static native int sendfd(int fd, String socketName);

    // Método nativo para fechar FD via JNI
    public static native void jniclose(int fd);
}
