package com.belnovio.myjavalibrary;

public final class R {
    public static final class id {
        public static final int FileBrowserTextView02 = 0x7f050002;
        public static final int currentDirectoryTextView = 0x7f050025;
        public static final int fileListView = 0x7f05002d;
        public static final int searchDirectoryButton = 0x7f05004a;
        public static final int upDirectoryButton = 0x7f050074;
    }

    public static final class drawable {
        public static final int dir_search_alpha_zero = 0x7f040003;
        public static final int dir_up = 0x7f040004;
        public static final int folder_icon = 0x7f040008;
        public static final int folder_icon_light = 0x7f040009;
        public static final int ic_dummy = 0x7f04000c;
        public static final int search = 0x7f040017;
        public static final int stop_search = 0x7f04001c;
    }

    public static final class layout {
        public static final int filebrowser_layout = 0x7f07000e;
        public static final int filebrowser_text_only_two_lines = 0x7f07000f;
    }

    public static final class string {
        public static final int app_name = 0x7f090000;
        public static final int button_up_name = 0x7f090002;
        public static final int select_dir_button_name = 0x7f09000e;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0000;

        public static final int AppTheme = 0x7f0a0001;
    }
}
