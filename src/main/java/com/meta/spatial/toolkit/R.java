package com.meta.spatial.toolkit;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int anchor_alignItems = 2131034150;

        public static int anchor_class = 2131034151;

        public static int anchor_justifyContent = 2131034152;

        public static int anchor_placement = 2131034153;

        public static int anchor_type = 2131034154;

        public static int box_class = 2131034157;

        public static int box_max = 2131034158;

        public static int box_min = 2131034159;

        public static int box_pos = 2131034160;

        public static int box_time = 2131034161;

        public static int pointCount = 2131034178;

        public static int reflective_class = 2131034179;

        public static int reflective_mesh_max = 2131034180;

        public static int reflective_mesh_min = 2131034181;

        public static int scale_class = 2131034184;

        public static int scale_scale = 2131034185;

        public static int scene = 2131034186;

        public static int scene_scale = 2131034187;

        public static int target = 2131034201;

        public static int tuple_position = 2131034206;
    }

    public static final class style {
        private style() {}

        public static int SpatialSDKTransparentTheme = 2131361792;
    }
}
