package com.midefen.apps.xvfviewer;

public final class R {

    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        public static int preferences = 2131755009;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131558442;

        private string() {
        }
    }

    public static final class style {
        public static int ImageButton = 2131624100;
        public static int ListViewItemText = 2131624102;
        public static int Separator = 2131624166;
        public static int Spacer1 = 2131624167;

        private style() {
        }
    }

    public static final class layout {
        public static int folderlist = 2131492897;
        public static int folderlistitem = 2131492898;
        public static int fullscreenwebview = 2131492900;
        public static int main = 2131492904;

        private layout() {
        }
    }

    public static final class id {
        public static int actionbar = 2131296312;
        public static int add = 2131296315;
        public static int button_c = 2131296325;
        public static int button_s = 2131296326;
        public static int button_w = 2131296327;
        public static int cbox = 2131296330;
        public static int editText1 = 2131296356;
        public static int folderlist = 2131296366;
        public static int mod = 2131296397;
        public static int mybro = 2131296400;
        public static int myext = 2131296401;
        public static int mytoo = 2131296402;
        public static int outinfo = 2131296414;
        public static int outt = 2131296415;
        public static int remove = 2131296426;
        public static int root_view = 2131296431;
        public static int scrollView1 = 2131296439;
        public static int scrollView1h = 2131296440;
        public static int swipeRefreshLayout = 2131296471;
        public static int text = 2131296487;
        public static int title = 2131296493;
        public static int waitcircle = 2131296516;
        public static int webview = 2131296517;

        private id() {
        }
    }

    public static final class drawable {
        public static int fima_launcher_128 = 2131230832;
        public static int ic_launcher = 2131230852;

        private drawable() {
        }
    }
}
