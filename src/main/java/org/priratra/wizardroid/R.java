package org.priratra.wizardroid;

public final class R {
    public static final class drawable {
        public static final int bg_squared_gray = 0x7f02008f;
    }
    public static final class id {
        public static final int horizontal_line = 0x7f0d042f;
        public static final int step_container = 0x7f0d0013;
        public static final int wizard_button_bar = 0x7f0d0430;
        public static final int wizard_next_button = 0x7f0d0014;
        public static final int wizard_previous_button = 0x7f0d0015;
    }
    public static final class layout {
        public static final int wizardroid_basic_wizard = 0x7f0300fa;
    }
    public static final class string {
        public static final int action_finish = 0x7f06001c;
        public static final int action_next = 0x7f06001d;
        public static final int action_previous = 0x7f06001e;
    }
}
