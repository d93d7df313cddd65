package com.prinevia.zdetection;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034145;
        public static final int notification_background_color = 2131034847;
        public static final int purple_200 = 2131034858;
        public static final int purple_500 = 2131034859;
        public static final int purple_700 = 2131034860;
        public static final int teal_200 = 2131034873;
        public static final int teal_700 = 2131034874;
        public static final int white = 2131034879;
        public static final int zips_divider_grey = 2131034880;

        private color() {}
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int contentFilteringBrandLogoDivBackgroundColor = 2131755075;
        public static final int contentFilteringHtmlDetailCellCategoryTitle = 2131755076;
        public static final int contentFilteringHtmlDetailCellDetailsDescription = 2131755077;
        public static final int contentFilteringHtmlDetailCellDetailsTitle = 2131755078;
        public static final int contentFilteringHtmlDetailCellResolutionDescription = 2131755079;
        public static final int contentFilteringHtmlDetailCellResolutionTitle = 2131755080;
        public static final int contentFilteringHtmlDetailCellSiteTitle = 2131755081;
        public static final int contentFilteringHtmlDetailCellTargetedBrandTitle = 2131755082;
        public static final int contentFilteringHtmlImgBranding = 2131755083;
        public static final int contentFilteringHtmlImgBranding2 = 2131755084;
        public static final int contentFilteringHtmlImgShieldCritical = 2131755085;
        public static final int contentFilteringHtmlImgShieldWarning = 2131755086;
        public static final int contentFilteringHtmlStatusCardCriticalTitle = 2131755087;
        public static final int contentFilteringHtmlStatusCardWarningTitle = 2131755088;
        public static final int contentFilteringHtmlTrustedContinueAnywayButtonTitle = 2131755089;
        public static final int contentFilteringHtmlTrustedGoBackButtonTitle = 2131755090;
        public static final int contentFilteringHtmlTrustedSiteSectionTitle = 2131755091;
        public static final int knox_mtd_disable_beam_interface = 2131755171;
        public static final int knox_mtd_disable_bluetooth_interface = 2131755172;
        public static final int knox_mtd_disable_cellular_interface = 2131755173;
        public static final int knox_mtd_disable_nfc_interface = 2131755174;
        public static final int knox_mtd_disable_wifi_interface = 2131755175;
        public static final int knox_mtd_restrict_bluetooth_sharing = 2131755176;
        public static final int knox_mtd_restrict_clipboard = 2131755177;
        public static final int knox_mtd_restrict_screen_capture = 2131755178;
        public static final int knox_mtd_restrict_sdcard_transfer = 2131755179;
        public static final int knox_mtd_wipe_device_data = 2131755180;
        public static final int loginHtmlButton = 2131755181;
        public static final int loginHtmlDetails = 2131755182;
        public static final int loginHtmlTitle = 2131755183;
        public static final int notificationOpenAppToActivateBody = 2131755343;
        public static final int notificationOpenAppToActivateIdentifier = 2131755344;
        public static final int notificationOpenAppToActivateTitle = 2131755345;
        public static final int notificationThreatDetectedBody = 2131755346;
        public static final int notificationThreatDetectedTitle = 2131755347;
        public static final int ok = 2131755348;
        public static final int phishing_whitelist = 2131755359;
        public static final int show_threats = 2131755368;

        private string() {}
    }
}
