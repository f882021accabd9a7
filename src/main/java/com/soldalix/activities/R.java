package com.soldalix.activities;

public final class R {
    public static final class layout {
        public static final int fragment_uioverlay = 0x7f030021;
    }

    public static final class id {
        public static final int imageView = 0x7f0d0089;
        public static final int overlayFrag = 0x7f0d0088;
    }

    public static final class drawable {
        public static final int button_cardboard = 0x7f020056;
        public static final int button_magicwindow = 0x7f020057;

    }

    public static final class string {
        public static final int hello_blank_fragment = 0x7f050067;
    }

}
