package com.midefen.apps.xvf;

public final class R {
    private R() {}

    public static final class anim {
        public static int in_left = 2130771993;
        public static int in_left_slow = 2130771994;
        public static int in_right = 2130771995;
        public static int out_left = 2130771996;
        public static int out_right = 2130771997;

        private anim() {}
    }

    public static final class array {
        public static int thumbsperrow = 2130903040;

        private array() {}
    }

    public static final class drawable {
        public static int a_thumbs_64 = 2131230735;
        public static int black = 2131230815;
        public static int clicked = 2131230824;
        public static int customtoasttextview = 2131230825;
        public static int emblem_videos = 2131230826;
        public static int exit = 2131230827;
        public static int file_add = 2131230828;
        public static int file_cancel = 2131230829;
        public static int file_ok = 2131230830;
        public static int filemissing = 2131230831;
        public static int florit_foto_big = 2131230833;
        public static int folder_closed_64 = 2131230834;
        public static int folder_forbidden_64 = 2131230835;
        public static int folder_open_48 = 2131230836;
        public static int go_up_64 = 2131230837;
        public static int green_btn = 2131230838;
        public static int ic_baseline_access_time_24 = 2131230840;
        public static int ic_baseline_keyboard_arrow_down_24 = 2131230841;
        public static int ic_baseline_keyboard_arrow_up_24 = 2131230842;
        public static int ic_baseline_notrashclassif_24 = 2131230843;
        public static int ic_baseline_sort_by_alpha_24 = 2131230844;
        public static int ic_baseline_trashclassif_24 = 2131230845;
        public static int ic_launcher = 2131230852;
        public static int ic_menu_clear_playlist = 2131230853;
        public static int ic_menu_info_details = 2131230854;
        public static int ic_menu_moreoverflow = 2131230855;
        public static int ic_menu_moreoverflow_normal_holo_dark = 2131230856;
        public static int ic_menu_preferences = 2131230857;
        public static int ic_menu_search = 2131230858;
        public static int image_button = 2131230859;
        public static int list_selector = 2131230860;
        public static int menu = 2131230861;
        public static int mimetype_aiff = 2131230862;
        public static int mimetype_apk = 2131230863;
        public static int mimetype_asf = 2131230864;
        public static int mimetype_au = 2131230865;
        public static int mimetype_avi = 2131230866;
        public static int mimetype_bak = 2131230867;
        public static int mimetype_bmp = 2131230868;
        public static int mimetype_bz2 = 2131230869;
        public static int mimetype_c = 2131230870;
        public static int mimetype_css = 2131230871;
        public static int mimetype_csv = 2131230872;
        public static int mimetype_dng = 2131230873;
        public static int mimetype_doc = 2131230874;
        public static int mimetype_dvi = 2131230875;
        public static int mimetype_epub = 2131230876;
        public static int mimetype_exe = 2131230877;
        public static int mimetype_genericimage = 2131230878;
        public static int mimetype_genericvideo = 2131230879;
        public static int mimetype_gif = 2131230880;
        public static int mimetype_gz = 2131230881;
        public static int mimetype_html = 2131230882;
        public static int mimetype_iso = 2131230883;
        public static int mimetype_java = 2131230884;
        public static int mimetype_jpg = 2131230885;
        public static int mimetype_log = 2131230886;
        public static int mimetype_m3u = 2131230887;
        public static int mimetype_mid = 2131230888;
        public static int mimetype_mod = 2131230889;
        public static int mimetype_mov = 2131230890;
        public static int mimetype_mp3 = 2131230891;
        public static int mimetype_mpg = 2131230892;
        public static int mimetype_ogg = 2131230893;
        public static int mimetype_opus = 2131230894;
        public static int mimetype_pbm = 2131230895;
        public static int mimetype_pdf = 2131230896;
        public static int mimetype_pgm = 2131230897;
        public static int mimetype_php = 2131230898;
        public static int mimetype_pl = 2131230899;
        public static int mimetype_png = 2131230900;
        public static int mimetype_pnm = 2131230901;
        public static int mimetype_ppm = 2131230902;
        public static int mimetype_ppt = 2131230903;
        public static int mimetype_ps = 2131230904;
        public static int mimetype_py = 2131230905;
        public static int mimetype_pyc = 2131230906;
        public static int mimetype_rar = 2131230907;
        public static int mimetype_readme = 2131230908;
        public static int mimetype_rtf = 2131230909;
        public static int mimetype_sh = 2131230910;
        public static int mimetype_swf = 2131230911;
        public static int mimetype_tar = 2131230912;
        public static int mimetype_tex = 2131230913;
        public static int mimetype_tgz = 2131230914;
        public static int mimetype_tif = 2131230915;
        public static int mimetype_txt = 2131230916;
        public static int mimetype_txt2 = 2131230917;
        public static int mimetype_unknown = 2131230918;
        public static int mimetype_wav = 2131230919;
        public static int mimetype_wmv = 2131230920;
        public static int mimetype_xbm = 2131230921;
        public static int mimetype_xls = 2131230922;
        public static int mimetype_xml = 2131230923;
        public static int mimetype_xpm = 2131230924;
        public static int mimetype_zip = 2131230925;
        public static int progress_gradient = 2131230940;
        public static int snake = 2131230941;
        public static int snake2 = 2131230942;

        private drawable() {}
    }

    public static final class id {
        public static int actionbar = 2131296312;
        public static int bydatename = 2131296328;
        public static int byupdown = 2131296329;
        public static int cbox = 2131296330;
        public static int chk = 2131296336;
        public static int choose = 2131296337;
        public static int container = 2131296342;
        public static int count = 2131296345;
        public static int delcount = 2131296350;
        public static int details = 2131296351;
        public static int dets = 2131296352;
        public static int dirname = 2131296354;
        public static int fileitem = 2131296362;
        public static int foto = 2131296368;
        public static int gridview = 2131296372;
        public static int img = 2131296382;
        public static int lviv = 2131296393;
        public static int lvtv = 2131296394;
        public static int multisel = 2131296399;
        public static int newseekbar = 2131296404;
        public static int niu = 2131296405;
        public static int options = 2131296413;
        public static int quickedit = 2131296423;
        public static int sep = 2131296454;
        public static int showimages = 2131296459;
        public static int sldsh = 2131296460;
        public static int textview = 2131296491;
        public static int title = 2131296493;
        public static int toastcustom = 2131296496;
        public static int togglefiles = 2131296497;
        public static int togglefilter = 2131296498;
        public static int trash = 2131296506;
        public static int up = 2131296509;
        public static int waitcircle = 2131296516;

        private id() {}
    }

    public static final class layout {
        public static int customtoast = 2131492893;
        public static int filechooser = 2131492895;
        public static int filechooseritem = 2131492896;
        public static int foto = 2131492899;
        public static int optionsdialog = 2131492911;
        public static int optionsdialogitem = 2131492912;
        public static int preferences_category = 2131492929;
        public static int quickedit = 2131492930;
        public static int thumbcheckitem = 2131492935;
        public static int thumbs = 2131492936;

        private layout() {}
    }

    public static final class string {
        public static int Allinfolder = 2131558400;
        public static int Back = 2131558401;
        public static int Batchdelete = 2131558402;
        public static int Deletefile = 2131558403;
        public static int Imagefolders = 2131558404;
        public static int Panoramaanimation = 2131558405;
        public static int Select = 2131558406;
        public static int Slideshow = 2131558407;
        public static int Sortascending = 2131558408;
        public static int Sortbydate = 2131558409;
        public static int Speed = 2131558410;
        public static int Stoppanoanimation = 2131558411;
        public static int Stopslideshow = 2131558412;
        public static int Togglefling = 2131558413;
        public static int app_name = 2131558442;
        public static int gpsgoto = 2131558452;
        public static int repfol = 2131558455;
        public static int searcht = 2131558457;
        public static int share = 2131558458;

        private string() {}
    }

    public static final class style {
        public static int AnimateDialog = 2131623938;
        public static int HtmlDialog = 2131624099;
        public static int ImageButton = 2131624100;
        public static int InfoText = 2131624101;
        public static int ListViewItemText = 2131624102;
        public static int MyAlertDialogTheme = 2131624103;
        public static int MyAlertDialogTheme_Button = 2131624104;
        public static int MyDialogWindowTitle_Holo = 2131624105;
        public static int MyTheme = 2131624106;
        public static int MyThemeNonFS = 2131624107;
        public static int Separator = 2131624166;
        public static int checkBoxStyle = 2131624331;
        public static int checkBoxStyle2 = 2131624332;
        public static int checkBoxStyle3 = 2131624333;

        private style() {}
    }

    public static final class xml {
        public static int provider_paths = 2131755010;

        private xml() {}
    }
}
