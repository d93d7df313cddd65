package com.adyen.ipp.t2p;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ippm_ic_chevron_kiosk = 2131165366;
        public static final int ippm_ic_contactless_indicator = 2131165368;

        private drawable() {}
    }

    public static final class raw {
        public static final int ippm_keep = 2131689472;
        public static final int ippm_taptopay_android_top_loop = 2131689478;

        private raw() {}
    }

    public static final class string {
        public static final int ippm_welnolor_screen_check_device = 2131755153;
        public static final int ippm_welnolor_screen_first_retry = 2131755154;
        public static final int ippm_welnolor_screen_further_retries = 2131755155;
        public static final int ippm_welnolor_screen_nfc_tap_back = 2131755156;
        public static final int ippm_welnolor_screen_nfc_tap_front = 2131755157;
        public static final int ippm_welnolor_screen_reading_card = 2131755158;
        public static final int ippm_welnolor_screen_reading_failed = 2131755159;
        public static final int ippm_welnolor_screen_reading_success = 2131755160;
        public static final int ippm_welnolor_screen_try_another_card = 2131755161;

        private string() {}
    }
}
