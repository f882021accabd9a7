package com.soldalix.permissionmanager;

public final class R {
    public static final class string {
        /**
         * The name of this application.
         */
        public static final int app_name = 0x7f050062;

    }
}
