package com.meta.spatial.isdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int dot_cursor = 2130968576;
    }
}
