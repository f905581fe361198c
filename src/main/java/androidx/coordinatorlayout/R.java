package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968879;
        public static int keylines = 2130969185;
        public static int layout_anchor = 2130969200;
        public static int layout_anchorGravity = 2130969201;
        public static int layout_behavior = 2130969202;
        public static int layout_dodgeInsetEdges = 2130969247;
        public static int layout_insetEdge = 2130969256;
        public static int layout_keyline = 2130969257;
        public static int statusBarBackground = 2130969562;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131361901;
        public static int end = 2131362001;
        public static int left = 2131362138;
        public static int none = 2131362214;
        public static int right = 2131362265;
        public static int start = 2131362332;
        public static int top = 2131362385;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952749;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static int CoordinatorLayout_keylines = 0x00000000;
        public static int CoordinatorLayout_statusBarBackground = 0x00000001;
        public static int[] CoordinatorLayout = {2130969185, 2130969562};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969200, 2130969201, 2130969202, 2130969247, 2130969256, 2130969257};

        private styleable() {
        }
    }
}
