package ao.decarte.kaiho;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0801e9;
        public static int ic_launcher_foreground = 0x7f0801ea;
        public static int launch_background = 0x7f0801fd;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0001;
        public static int launcher_icon = 0x7f0f0002;
    }
    public static final class string {
        private string() {}
        public static int pdnsd_conf = 0x7f12016d;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f1300db;
        public static int NormalTheme = 0x7f1300f0;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f150005;
    }
}
