package gr.peldero.hellas;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_fg   = 0x7f070074;
        public static int ic_launcher_mono = 0x7f070075;
        public static int ic_stat_see2p    = 0x7f070076;
        public static int bg_call_answer    = 0x7f07004f;
        public static int bg_call_decline   = 0x7f070050;
        public static int see2p_mark       = 0x7f070084;
        private drawable() {}
    }
    public static final class id {
        public static int call_sub     = 0x7f08004f;
        public static int call_title   = 0x7f080050;
        public static int call_answer  = 0x7f08004d;
        public static int call_decline = 0x7f08004e;
        private id() {}
    }
    public static final class layout {
        public static int notif_incoming_call = 0x7f0b001f;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
    public static final class color {
        public static int ic_launcher_background = 0x7f050040;
        public static int see2p_navy             = 0x7f05005d;
        private color() {}
    }
    public static final class style {
        public static int Theme_Hellas = 0x7f0e010e;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules  = 0x7f100000;
        public static int file_paths             = 0x7f100001;
        public static int network_security_config = 0x7f100002;
        private xml() {}
    }
    public static final class string {
        public static int app_name = 0x7f0d001e;
        private string() {}
    }
}
