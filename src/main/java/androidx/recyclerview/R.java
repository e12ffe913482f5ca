package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f040114;
        public static int fastScrollHorizontalThumbDrawable = 0x7f040115;
        public static int fastScrollHorizontalTrackDrawable = 0x7f040116;
        public static int fastScrollVerticalThumbDrawable = 0x7f040117;
        public static int fastScrollVerticalTrackDrawable = 0x7f040118;
        public static int layoutManager = 0x7f04016b;
        public static int recyclerViewStyle = 0x7f040246;
        public static int reverseLayout = 0x7f040250;
        public static int spanCount = 0x7f040293;
        public static int stackFromEnd = 0x7f0402a5;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f0700fb;
        public static int fastscroll_margin = 0x7f0700fc;
        public static int fastscroll_minimum_range = 0x7f0700fd;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070141;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070142;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f070143;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a02e2;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 0x7f040114, 0x7f040115, 0x7f040116, 0x7f040117, 0x7f040118, 0x7f04016b, 0x7f040250, 0x7f040293, 0x7f0402a5};
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;

        private styleable() {
        }
    }
}
