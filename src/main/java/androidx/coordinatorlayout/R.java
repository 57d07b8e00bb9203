package androidx.coordinatorlayout;

/**
 * Convenience class that declares constants that can be used to reference
 * package-local resources.
 */
public final class R {
    private R() {}

    /**
     * Attribute declarations.
     */
    public static final class attr {
        private attr() {}
        public static int coordinatorLayoutStyle = 0x7f030133;
        public static int keylines = 0x7f030245;
        public static int layout_anchor = 0x7f030251;
        public static int layout_anchorGravity = 0x7f030252;
        public static int layout_behavior = 0x7f030253;
        public static int layout_dodgeInsetEdges = 0x7f030280;
        public static int layout_insetEdge = 0x7f030289;
        public static int layout_keyline = 0x7f03028a;
        public static int statusBarBackground = 0x7f0303b7;
    }

    /**
     * View id declarations.
     */
    public static final class id {
        private id() {}
        public static int bottom = 0x7f08005b;
        public static int end = 0x7f08009e;
        public static int left = 0x7f0800d3;
        public static int none = 0x7f080120;
        public static int right = 0x7f08014d;
        public static int start = 0x7f080181;
        public static int top = 0x7f0801af;
    }

    /**
     * Style declarations.
     */
    public static final class style {
        private style() {}
        public static int Widget_Support_CoordinatorLayout = 0x7f110467;
    }

    /**
     * Attribute constants for styleable resources.
     */
    public static final class styleable {
        private styleable() {}
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int[] CoordinatorLayout = {
            0x7f030245, 0x7f0303b7
        };
        public static int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f030251, 0x7f030252, 0x7f030253, 0x7f030280, 0x7f030289, 0x7f03028a
        };
    }
}
