package com.cyreto.course;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_offline_downloads = 2131558429;
        public static int activity_offline_player = 2131558430;
        public static int item_offline_download = 2131558459;
        public static int item_offline_course_card = 2131558458;
        public static int item_download_section_header = 2131558457;
        public static int activity_main = 2131558428;
    }

    public static final class drawable {
        private drawable() {}
        public static int circle_play_bg = 2131230850;
        public static int course_icon_bg = 2131230851;
        public static int badge_course_bg = 2131230841;
        public static int ic_file_download = 2131230940;
        public static int ic_chevron_right = 2131230937;
        public static int progress_drawable = 2131231022;
        public static int ic_launcher_foreground = 2131230942;
    }

    public static final class id {
        private id() {}
        public static int toolbarDownloads = 2131362334;
        public static int rvDownloadedLessons = 2131362231;
        public static int emptyDownloadsView = 2131361973;
        public static int tvStorageInfo = 2131362356;
        public static int ivItemThumb = 2131362082;
        public static int pbItemDownloading = 2131362207;
        public static int tvItemCourse = 2131362351;
        public static int tvItemTitle = 2131362353;
        public static int tvItemSize = 2131362352;
        public static int btnItemDelete = 2131361892;
        public static int webView = 2131362373;
        public static int webProgressBar = 2131362372;
        public static int fabOfflineDownloads = 2131362031;
        public static int playerView = 2131362213;
        public static int playerTopBar = 2131362212;
        public static int btnPlayerBack = 2131361894;
        public static int tvPlayerTitle = 2131362355;
        public static int tvPlayerSubtitle = 2131362354;
        public static int btnPlaybackSpeed = 2131361893;
        public static int playerRoot = 2131362211;
        public static int offlineScreen = 2131362177;
        public static int btnRetryInternet = 2131361895;
        public static int btnGoDownloads = 2131361891;
        public static int swipeRefresh = 2131362297;
        public static int mainCoordinator = 2131362096;
        public static int storageBanner = 2131362291;
        public static int tvHeaderChapter = 2131362349;
        public static int tvHeaderCourse = 2131362350;
        public static int tvCourseCardTitle = 2131362347;
        public static int tvCourseCardLessonCount = 2131362346;
        public static int tvCourseCardTotalSize = 2131362348;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int offline_downloads = 2131820756;
        public static int empty_downloads_title = 2131820592;
        public static int empty_downloads_desc = 2131820591;
        public static int download_starting = 2131820590;
        public static int download_completed = 2131820588;
        public static int download_failed = 2131820589;
        public static int btn_open_downloads = 2131820580;
        public static int no_internet = 2131820754;
        public static int no_internet_desc = 2131820755;
        public static int btn_retry = 2131820581;
        public static int delete_confirm_title = 2131820587;
        public static int delete_confirm_desc = 2131820586;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131100409;
        public static int primary_dark = 2131100410;
        public static int accent = 2131099673;
        public static int accent_gold = 2131099674;
        public static int bg_dark = 2131099684;
        public static int bg_surface = 2131099685;
        public static int bg_card = 2131099683;
        public static int text_primary = 2131100432;
        public static int text_secondary = 2131100433;
        public static int white = 2131100436;
        public static int red = 2131100419;
        public static int divider = 2131099740;
    }

    public static final class style {
        private style() {}
        public static int Theme_CyreToCourse = 2131886742;
        public static int Theme_CyreToCourse_Player = 2131886743;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }
}
