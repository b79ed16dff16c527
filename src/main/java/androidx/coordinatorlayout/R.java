package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968824;
        public static final int keylines = 2130969050;
        public static final int layout_anchor = 2130969061;
        public static final int layout_anchorGravity = 2130969062;
        public static final int layout_behavior = 2130969063;
        public static final int layout_dodgeInsetEdges = 2130969108;
        public static final int layout_insetEdge = 2130969117;
        public static final int layout_keyline = 2130969118;
        public static final int statusBarBackground = 2130969343;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296350;
        public static final int end = 2131296438;
        public static final int left = 2131296495;
        public static final int none = 2131296566;
        public static final int right = 2131296603;
        public static final int start = 2131296658;
        public static final int top = 2131296709;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131886833;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130969050, 2130969343};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969061, 2130969062, 2130969063, 2130969108, 2130969117, 2130969118};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {
        }
    }
}
