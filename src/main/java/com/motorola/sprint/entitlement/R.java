package com.motorola.sprint.entitlement;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int activity_label=0x7f020002;
        public static final int alert_dialog_positive_button=0x7f020003;
        public static final int alert_dialog_title=0x7f020000;
        public static final int error_msg=0x7f020001;
    }
}
