package com.mivefen.juliet.core;

public final class R {
    public static final class color {
        public static final int black = 2131361859;
        public static final int blue_couple = 2131361860;
        public static final int transparent = 2131361808;
        public static final int white = 2131361858;
    }

    public static final class drawable {
        public static final int me_default = 2130838034;
        public static final int partner_default = 2130838092;
        public static final int webp_support_test = 2130838302;
        public static final int ze_1 = 2130838304;
        public static final int ze_10 = 2130838305;
        public static final int ze_11 = 2130838306;
        public static final int ze_12 = 2130838307;
        public static final int ze_13 = 2130838308;
        public static final int ze_14 = 2130838309;
        public static final int ze_15 = 2130838310;
        public static final int ze_16 = 2130838311;
        public static final int ze_17 = 2130838312;
        public static final int ze_18 = 2130838313;
        public static final int ze_19 = 2130838314;
        public static final int ze_2 = 2130838315;
        public static final int ze_20 = 2130838316;
        public static final int ze_21 = 2130838317;
        public static final int ze_22 = 2130838318;
        public static final int ze_23 = 2130838319;
        public static final int ze_24 = 2130838320;
        public static final int ze_25 = 2130838321;
        public static final int ze_26 = 2130838322;
        public static final int ze_27 = 2130838323;
        public static final int ze_28 = 2130838324;
        public static final int ze_29 = 2130838325;
        public static final int ze_3 = 2130838326;
        public static final int ze_30 = 2130838327;
        public static final int ze_31 = 2130838328;
        public static final int ze_32 = 2130838329;
        public static final int ze_33 = 2130838330;
        public static final int ze_34 = 2130838331;
        public static final int ze_35 = 2130838332;
        public static final int ze_36 = 2130838333;
        public static final int ze_37 = 2130838334;
        public static final int ze_38 = 2130838335;
        public static final int ze_39 = 2130838336;
        public static final int ze_4 = 2130838337;
        public static final int ze_40 = 2130838338;
        public static final int ze_5 = 2130838339;
        public static final int ze_6 = 2130838340;
        public static final int ze_7 = 2130838341;
        public static final int ze_8 = 2130838342;
        public static final int ze_9 = 2130838343;
    }

    public static final class string {
        public static final int app_name = 2131558495;
        public static final int complete = 2131558513;
        public static final int couple_video_upload = 2131558512;
        public static final int date_anniversary = 2131558510;
        public static final int date_my_birthday = 2131558508;
        public static final int date_notification_title = 2131558511;
        public static final int date_other_birthday = 2131558509;
        public static final int default_partner_name = 2131558507;
        public static final int no_internet_connection = 2131558506;
        public static final int romeo_authentication_error = 2131558500;
        public static final int romeo_email_update_error = 2131558498;
        public static final int romeo_login_error = 2131558501;
        public static final int romeo_login_invalid_combination = 2131558504;
        public static final int romeo_logout_error = 2131558502;
        public static final int romeo_name_update_error = 2131558497;
        public static final int romeo_pairing_error = 2131558496;
        public static final int romeo_phonenumber_update_error = 2131558499;
        public static final int romeo_unpair_error = 2131558503;
        public static final int signup_failed = 2131558505;
    }
}
