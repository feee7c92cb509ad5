package com.jallenex.sdrtohdr;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_cyan = 2131034137;
        public static int accent_mint = 2131034140;
        public static int accent_mint_bright = 2131034141;
        public static int accent_mint_disabled = 2131034142;
        public static int accent_mint_pressed = 2131034143;
        public static int accent_purple = 2131034144;
        public static int accent_violet = 2131034145;
        public static int badge_active_bg = 2131034152;
        public static int badge_active_stroke = 2131034153;
        public static int badge_active_text = 2131034154;
        public static int badge_bg = 2131034155;
        public static int badge_locked_bg = 2131034156;
        public static int badge_locked_stroke = 2131034157;
        public static int badge_locked_text = 2131034158;
        public static int badge_stroke = 2131034159;
        public static int badge_text = 2131034160;
        public static int bg_cosmic_bottom = 2131034161;
        public static int bg_cosmic_center = 2131034162;
        public static int bg_cosmic_top = 2131034163;
        public static int bg_dark = 2131034164;
        public static int btn_purple_disabled = 2131034171;
        public static int btn_purple_end = 2131034172;
        public static int btn_purple_pressed = 2131034173;
        public static int btn_purple_start = 2131034174;
        public static int btn_purple_text_disabled = 2131034175;
        public static int btn_text_dark = 2131034176;
        public static int btn_text_disabled = 2131034177;
        public static int btn_text_light = 2131034178;
        public static int card_bg = 2131034183;
        public static int card_inner = 2131034184;
        public static int card_stroke = 2131034185;
        public static int card_surface_bottom = 2131034186;
        public static int card_surface_top = 2131034187;
        public static int error_color = 2131034234;
        public static int glass_card_bottom = 2131034239;
        public static int glass_card_center = 2131034240;
        public static int glass_card_top = 2131034241;
        public static int glass_specular_edge = 2131034242;
        public static int glass_specular_rim = 2131034243;
        public static int success_color = 2131034913;
        public static int text_muted = 2131034920;
        public static int text_primary = 2131034921;
        public static int text_secondary = 2131034922;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge = 2131165305;
        public static int bg_badge_active = 2131165306;
        public static int bg_badge_locked = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_cosmic_canvas = 2131165309;
        public static int bg_edittext_cosmic = 2131165310;
        public static int btn_mint_pill = 2131165315;
        public static int btn_secondary_outline = 2131165320;
        public static int ic_check_circle = 2131165333;
        public static int ic_radio_checked = 2131165344;
        public static int ic_radio_unchecked = 2131165345;
        public static int progress_bar_custom = 2131165419;
        public static int radio_selector = 2131165420;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnBuyWhatsApp = 2131230818;
        public static int btnConvert = 2131230819;
        public static int btnConvertAnother = 2131230820;
        public static int btnPlayVideo = 2131230821;
        public static int btnSelectVideo = 2131230822;
        public static int btnShareVideo = 2131230823;
        public static int btnSubmitToken = 2131230824;
        public static int cardMode = 2131230829;
        public static int cardResultVideo = 2131230830;
        public static int cardVideoInput = 2131230831;
        public static int etTokenInput = 2131230909;
        public static int ivSuccessIcon = 2131230959;
        public static int layoutProgress = 2131230964;
        public static int progressBar = 2131231086;
        public static int rbDolbyVision = 2131231091;
        public static int rbDolbyVision81 = 2131231092;
        public static int rbHdr = 2131231093;
        public static int rbHdr10Plus = 2131231094;
        public static int rgMode = 2131231098;
        public static int starfieldView = 2131231155;
        public static int tvAppSubtitle = 2131231213;
        public static int tvAppTitle = 2131231214;
        public static int tvCosmicBadge = 2131231215;
        public static int tvDialogSubtitle = 2131231216;
        public static int tvDialogTitle = 2131231217;
        public static int tvErrorMessage = 2131231218;
        public static int tvFooter = 2131231219;
        public static int tvHdrBadge = 2131231220;
        public static int tvModeDesc = 2131231221;
        public static int tvModeHeader = 2131231222;
        public static int tvOutputFileDetails = 2131231223;
        public static int tvOutputFileName = 2131231224;
        public static int tvProgressStatus = 2131231225;
        public static int tvResultFooter = 2131231226;
        public static int tvResultSubtitle = 2131231227;
        public static int tvResultTitle = 2131231228;
        public static int tvSavedLocation = 2131231229;
        public static int tvSubscriptionBadge = 2131231230;
        public static int tvVideoInfo = 2131231231;
        public static int tvVideoName = 2131231232;
        public static int videoPreview = 2131231239;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_result = 2131427357;
        public static int dialog_activation = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int badge_dv81_text = 2131689502;
        public static int badge_dv84_text = 2131689503;
        public static int badge_hdr10_plus_text = 2131689504;
        public static int badge_hdr_text = 2131689505;
        public static int btn_convert_another = 2131689512;
        public static int btn_convert_dv81 = 2131689513;
        public static int btn_convert_dv84 = 2131689514;
        public static int btn_convert_hdr = 2131689515;
        public static int btn_convert_hdr10_plus = 2131689516;
        public static int btn_play_video = 2131689517;
        public static int btn_select_video = 2131689518;
        public static int btn_share_video = 2131689519;
        public static int conversion_mode_title = 2131689531;
        public static int converting_progress = 2131689532;
        public static int file_saved_location = 2131689538;
        public static int footer_text = 2131689539;
        public static int main_subtitle = 2131689559;
        public static int main_title = 2131689560;
        public static int mode_dv81_desc = 2131689583;
        public static int mode_dv81_title = 2131689584;
        public static int mode_dv84_desc = 2131689585;
        public static int mode_dv84_title = 2131689586;
        public static int mode_hdr10_plus_desc = 2131689587;
        public static int mode_hdr10_plus_title = 2131689588;
        public static int mode_hdr_desc = 2131689589;
        public static int mode_hdr_title = 2131689590;
        public static int no_video_selected = 2131689653;
        public static int processing_wait = 2131689659;
        public static int result_subtitle = 2131689660;
        public static int result_title = 2131689661;
        public static int select_video_prompt = 2131689666;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SDRtoHDR = 2131755633;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
