package ru.zalrirex.simplechat;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int transport_connecting = 0x7f0a001d;
        public static int transport_failed = 0x7f0a001e;

        private string() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f04001b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_SimpleChat = 0x7f0b0005;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;
        public static int update_file_paths = 0x7f0d0001;

        private xml() {}
    }
}
