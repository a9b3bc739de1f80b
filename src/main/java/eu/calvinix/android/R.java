package eu.calvinix.android;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int reserved_bypass_subnets = 2130903045;
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131099727;
        public static int colorPrimaryDark = 2131099728;
        public static int dodger = 2131099845;
        public static int portica = 2131100572;
        public static int smalt = 2131100605;
        public static int splash_background = 2131100607;
        public static int splashscreen_background = 2131100608;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_assets_images_account_ready = 2131230897;
        public static int app_assets_images_activatepackagesim = 2131230898;
        public static int app_assets_images_activatesim = 2131230899;
        public static int app_assets_images_add_balance_icon = 2131230900;
        public static int app_assets_images_add_balance_icon_borderless = 2131230901;
        public static int app_assets_images_add_balance_icon_navigation = 2131230902;
        public static int app_assets_images_add_icon = 2131230903;
        public static int app_assets_images_addsmssuccessmessages = 2131230904;
        public static int app_assets_images_alipayicon = 2131230905;
        public static int app_assets_images_americanexpress = 2131230906;
        public static int app_assets_images_apple_pay = 2131230907;
        public static int app_assets_images_applepay38x25 = 2131230908;
        public static int app_assets_images_applepayicon = 2131230909;
        public static int app_assets_images_applicationicon = 2131230910;
        public static int app_assets_images_arrow = 2131230911;
        public static int app_assets_images_arrow_icon = 2131230912;
        public static int app_assets_images_arrow_white = 2131230913;
        public static int app_assets_images_arrowdown8x14 = 2131230914;
        public static int app_assets_images_arrowrightsquare = 2131230915;
        public static int app_assets_images_autorenew_disabled = 2131230916;
        public static int app_assets_images_autorenew_enabled = 2131230917;
        public static int app_assets_images_back_gray = 2131230918;
        public static int app_assets_images_backet_icon = 2131230919;
        public static int app_assets_images_backspace = 2131230920;
        public static int app_assets_images_bankcard28x20 = 2131230921;
        public static int app_assets_images_bankcard38x28 = 2131230922;
        public static int app_assets_images_bankcardicon = 2131230923;
        public static int app_assets_images_bestdeallabel = 2131230924;
        public static int app_assets_images_box = 2131230925;
        public static int app_assets_images_building28x24 = 2131230926;
        public static int app_assets_images_burger_icon = 2131230927;
        public static int app_assets_images_button_snap = 2131230928;
        public static int app_assets_images_calendar = 2131230929;
        public static int app_assets_images_callaudiosourcebluetooth = 2131230930;
        public static int app_assets_images_callaudiosourcespeaker = 2131230931;
        public static int app_assets_images_callcontrolsaccept = 2131230932;
        public static int app_assets_images_callicon = 2131230933;
        public static int app_assets_images_calltabicon = 2131230934;
        public static int app_assets_images_canada = 2131230935;
        public static int app_assets_images_card = 2131230936;
        public static int app_assets_images_card_back = 2131230937;
        public static int app_assets_images_card_front = 2131230938;
        public static int app_assets_images_card_icon = 2131230939;
        public static int app_assets_images_cardbackground1 = 2131230940;
        public static int app_assets_images_cardbackground2 = 2131230941;
        public static int app_assets_images_cardbackground3 = 2131230942;
        public static int app_assets_images_cardbackground4 = 2131230943;
        public static int app_assets_images_cardbackground5 = 2131230944;
        public static int app_assets_images_cardbackground6 = 2131230945;
        public static int app_assets_images_cardbackgroundempty = 2131230946;
        public static int app_assets_images_cardbackgroundemptysmall = 2131230947;
        public static int app_assets_images_cardbackgroundsmall1 = 2131230948;
        public static int app_assets_images_cardbackgroundsmall2 = 2131230949;
        public static int app_assets_images_cardbackgroundsmall3 = 2131230950;
        public static int app_assets_images_cardbackgroundsmall4 = 2131230951;
        public static int app_assets_images_cardbackgroundsmall5 = 2131230952;
        public static int app_assets_images_cardbackgroundsmall6 = 2131230953;
        public static int app_assets_images_cardexpired = 2131230954;
        public static int app_assets_images_cardtopup = 2131230955;
        public static int app_assets_images_chatbot = 2131230956;
        public static int app_assets_images_check_icon = 2131230957;
        public static int app_assets_images_checkbox_checked = 2131230958;
        public static int app_assets_images_checkbox_unchecked = 2131230959;
        public static int app_assets_images_checkmark = 2131230960;
        public static int app_assets_images_checkmarkcirclefill = 2131230961;
        public static int app_assets_images_checkmarkshield = 2131230962;
        public static int app_assets_images_chevronright = 2131230963;
        public static int app_assets_images_clear36x28 = 2131230964;
        public static int app_assets_images_clock = 2131230965;
        public static int app_assets_images_clock_history_icon = 2131230966;
        public static int app_assets_images_close = 2131230967;
        public static int app_assets_images_close10x10 = 2131230968;
        public static int app_assets_images_connectipad = 2131230969;
        public static int app_assets_images_contacts_icon = 2131230970;
        public static int app_assets_images_contactstabicon = 2131230971;
        public static int app_assets_images_copybuttonsquares = 2131230972;
        public static int app_assets_images_cross_circle = 2131230973;
        public static int app_assets_images_cross_icon = 2131230974;
        public static int app_assets_images_dashboardtabicon = 2131230975;
        public static int app_assets_images_deactivate_package_icon = 2131230976;
        public static int app_assets_images_disclaimer_warning = 2131230977;
        public static int app_assets_images_disconnect = 2131230978;
        public static int app_assets_images_discount = 2131230979;
        public static int app_assets_images_discover_logo = 2131230980;
        public static int app_assets_images_documentid = 2131230981;
        public static int app_assets_images_ellipsiscirclefill = 2131230982;
        public static int app_assets_images_email = 2131230983;
        public static int app_assets_images_emailicon = 2131230984;
        public static int app_assets_images_esim = 2131230985;
        public static int app_assets_images_esim_label = 2131230986;
        public static int app_assets_images_esim_setup_success = 2131230987;
        public static int app_assets_images_esimbuttonicon = 2131230988;
        public static int app_assets_images_esimdisclaimer = 2131230989;
        public static int app_assets_images_esimicon = 2131230990;
        public static int app_assets_images_esimlogo78x46 = 2131230991;
        public static int app_assets_images_esimsuccess150x84 = 2131230992;
        public static int app_assets_images_exclamationmark_circle = 2131230993;
        public static int app_assets_images_exclamationmarktriangle = 2131230994;
        public static int app_assets_images_eye_close_icon = 2131230995;
        public static int app_assets_images_eye_icon = 2131230996;
        public static int app_assets_images_faq = 2131230997;
        public static int app_assets_images_flaggb = 2131230998;
        public static int app_assets_images_flaglu = 2131230999;
        public static int app_assets_images_free_chat = 2131231000;
        public static int app_assets_images_gearbadge = 2131231001;
        public static int app_assets_images_giftcard = 2131231002;
        public static int app_assets_images_giftcard_application = 2131231003;
        public static int app_assets_images_google_pay = 2131231004;
        public static int app_assets_images_google_pay_black = 2131231005;
        public static int app_assets_images_googlepayplainblack = 2131231006;
        public static int app_assets_images_googlepayround = 2131231007;
        public static int app_assets_images_gpay38x21 = 2131231008;
        public static int app_assets_images_gpay60x32 = 2131231009;
        public static int app_assets_images_graphic_icon = 2131231010;
        public static int app_assets_images_header_help_icon = 2131231011;
        public static int app_assets_images_helpcardback = 2131231012;
        public static int app_assets_images_helpcardfront = 2131231013;
        public static int app_assets_images_helpicon = 2131231014;
        public static int app_assets_images_history_icon = 2131231015;
        public static int app_assets_images_history_tab_icon = 2131231016;
        public static int app_assets_images_historyphonecall = 2131231017;
        public static int app_assets_images_historytabicon = 2131231018;
        public static int app_assets_images_home_icon = 2131231019;
        public static int app_assets_images_i_icon = 2131231020;
        public static int app_assets_images_icon_camera = 2131231021;
        public static int app_assets_images_icon_green_ok = 2131231022;
        public static int app_assets_images_icon_red_attention = 2131231023;
        public static int app_assets_images_iconpinkattention = 2131231024;
        public static int app_assets_images_idloaded = 2131231025;
        public static int app_assets_images_infocircle = 2131231026;
        public static int app_assets_images_jcb = 2131231027;
        public static int app_assets_images_jcb_icon = 2131231028;
        public static int app_assets_images_jcb_logo = 2131231029;
        public static int app_assets_images_keyboard_icon = 2131231030;
        public static int app_assets_images_keyboardbuttonicon = 2131231031;
        public static int app_assets_images_lick_icon_yellow = 2131231032;
        public static int app_assets_images_location = 2131231033;
        public static int app_assets_images_lock_line_icon = 2131231034;
        public static int app_assets_images_log_oug_icon = 2131231035;
        public static int app_assets_images_logo95x96 = 2131231036;
        public static int app_assets_images_logo95x97 = 2131231037;
        public static int app_assets_images_logobig = 2131231038;
        public static int app_assets_images_logout = 2131231039;
        public static int app_assets_images_luxembourglogo = 2131231040;
        public static int app_assets_images_made_in_luxembourg_eps = 2131231041;
        public static int app_assets_images_madeinluxembourg = 2131231042;
        public static int app_assets_images_mail48x38 = 2131231043;
        public static int app_assets_images_master_card_icon = 2131231044;
        public static int app_assets_images_master_card_logo = 2131231045;
        public static int app_assets_images_mastercard = 2131231046;
        public static int app_assets_images_mastercardsmall = 2131231047;
        public static int app_assets_images_messages_icon = 2131231048;
        public static int app_assets_images_messageschaticonbig = 2131231049;
        public static int app_assets_images_micoff = 2131231050;
        public static int app_assets_images_more = 2131231051;
        public static int app_assets_images_mtxc_logo = 2131231052;
        public static int app_assets_images_mtxlogo = 2131231053;
        public static int app_assets_images_mtxlogothin = 2131231054;
        public static int app_assets_images_mute = 2131231055;
        public static int app_assets_images_mutecrossed = 2131231056;
        public static int app_assets_images_nativeesim = 2131231057;
        public static int app_assets_images_new = 2131231058;
        public static int app_assets_images_newtag = 2131231059;
        public static int app_assets_images_no_permission = 2131231060;
        public static int app_assets_images_nonetwork = 2131231061;
        public static int app_assets_images_number_pad = 2131231062;
        public static int app_assets_images_offline_icon = 2131231063;
        public static int app_assets_images_ok_icon = 2131231064;
        public static int app_assets_images_one_time_pass_tag = 2131231065;
        public static int app_assets_images_onepasswordbuttonlight = 2131231066;
        public static int app_assets_images_online_icon = 2131231067;
        public static int app_assets_images_outgoing_call = 2131231068;
        public static int app_assets_images_package28x30 = 2131231069;
        public static int app_assets_images_package44x47 = 2131231070;
        public static int app_assets_images_pay_card = 2131231071;
        public static int app_assets_images_pay_paypal = 2131231072;
        public static int app_assets_images_pay_voucher = 2131231073;
        public static int app_assets_images_pay_with_card = 2131231074;
        public static int app_assets_images_pay_with_gift_card = 2131231075;
        public static int app_assets_images_paypal38x25 = 2131231076;
        public static int app_assets_images_paypal68x18 = 2131231077;
        public static int app_assets_images_paypal_icon_row = 2131231078;
        public static int app_assets_images_paypalicon = 2131231079;
        public static int app_assets_images_pencil = 2131231080;
        public static int app_assets_images_personcropcirclefill = 2131231081;
        public static int app_assets_images_phone = 2131231082;
        public static int app_assets_images_phone36x36 = 2131231083;
        public static int app_assets_images_pinicon = 2131231084;
        public static int app_assets_images_plus = 2131231085;
        public static int app_assets_images_pluscirclefill = 2131231086;
        public static int app_assets_images_preferences = 2131231087;
        public static int app_assets_images_profile_icon = 2131231088;
        public static int app_assets_images_profileicon = 2131231089;
        public static int app_assets_images_promoaddsmsnumber = 2131231090;
        public static int app_assets_images_promosubscription = 2131231091;
        public static int app_assets_images_pushnotification = 2131231092;
        public static int app_assets_images_qr44x44 = 2131231093;
        public static int app_assets_images_qrbuttonicon = 2131231094;
        public static int app_assets_images_qrcode = 2131231095;
        public static int app_assets_images_questionmarkbubble = 2131231096;
        public static int app_assets_images_questionmarkcirclefill = 2131231097;
        public static int app_assets_images_recentstabicon = 2131231098;
        public static int app_assets_images_refresh = 2131231099;
        public static int app_assets_images_reload_data = 2131231100;
        public static int app_assets_images_reusablesim = 2131231101;
        public static int app_assets_images_rightarrow = 2131231102;
        public static int app_assets_images_search = 2131231103;
        public static int app_assets_images_servicesmanagement = 2131231104;
        public static int app_assets_images_settings_icon = 2131231105;
        public static int app_assets_images_shape = 2131231106;
        public static int app_assets_images_share = 2131231107;
        public static int app_assets_images_shieldrighthalffilled = 2131231108;
        public static int app_assets_images_signal = 2131231109;
        public static int app_assets_images_signalspecialoffer = 2131231110;
        public static int app_assets_images_sim = 2131231111;
        public static int app_assets_images_sim33x44 = 2131231112;
        public static int app_assets_images_sim74x46 = 2131231113;
        public static int app_assets_images_sim_icon = 2131231114;
        public static int app_assets_images_sim_label = 2131231115;
        public static int app_assets_images_simesim = 2131231116;
        public static int app_assets_images_simesim14x14 = 2131231117;
        public static int app_assets_images_simphysical11x14 = 2131231118;
        public static int app_assets_images_simphysicalicon = 2131231119;
        public static int app_assets_images_simplastic = 2131231120;
        public static int app_assets_images_simsettingsrename = 2131231121;
        public static int app_assets_images_simsettingssms = 2131231122;
        public static int app_assets_images_simsettingssupport = 2131231123;
        public static int app_assets_images_simsettingssuspend = 2131231124;
        public static int app_assets_images_simstabicon = 2131231125;
        public static int app_assets_images_sms_btn_icon = 2131231126;
        public static int app_assets_images_smscardlogo = 2131231127;
        public static int app_assets_images_smstabicon = 2131231128;
        public static int app_assets_images_speakerphone = 2131231129;
        public static int app_assets_images_speakerphonecrossed = 2131231130;
        public static int app_assets_images_subscriptionpromo = 2131231131;
        public static int app_assets_images_support = 2131231132;
        public static int app_assets_images_support_btn_icon = 2131231133;
        public static int app_assets_images_support_circle = 2131231134;
        public static int app_assets_images_support_header_icon = 2131231135;
        public static int app_assets_images_support_icon = 2131231136;
        public static int app_assets_images_suspend_esim = 2131231137;
        public static int app_assets_images_suspend_sim = 2131231138;
        public static int app_assets_images_switch2 = 2131231139;
        public static int app_assets_images_switchonoff = 2131231140;
        public static int app_assets_images_tabbarcallsicon24x24 = 2131231141;
        public static int app_assets_images_terminate_call_icon = 2131231142;
        public static int app_assets_images_threedots = 2131231143;
        public static int app_assets_images_thumb = 2131231144;
        public static int app_assets_images_ticket = 2131231145;
        public static int app_assets_images_topup_header_icon = 2131231146;
        public static int app_assets_images_trash = 2131231147;
        public static int app_assets_images_trashbin = 2131231148;
        public static int app_assets_images_trashcan = 2131231149;
        public static int app_assets_images_unlimited = 2131231150;
        public static int app_assets_images_unsupported_esim = 2131231151;
        public static int app_assets_images_verificationidicon = 2131231152;
        public static int app_assets_images_verificationidreject = 2131231153;
        public static int app_assets_images_verificationidverified = 2131231154;
        public static int app_assets_images_visa = 2131231155;
        public static int app_assets_images_visa_logo = 2131231156;
        public static int app_assets_images_voicedisclaimer = 2131231157;
        public static int app_assets_images_voicetag = 2131231158;
        public static int app_assets_images_vouchericon = 2131231159;
        public static int app_assets_images_wallet = 2131231160;
        public static int app_assets_images_warning = 2131231161;
        public static int app_assets_images_warningclose = 2131231162;
        public static int background_splash = 2131231167;
        public static int logo = 2131231268;
        public static int node_modules_reactnativedatepicker_date_icon = 2131231338;
        public static int node_modules_reactnativenetworklogger_src_components_images_more = 2131231339;
        public static int node_modules_reactnativenetworklogger_src_components_images_search = 2131231340;
        public static int node_modules_reactnativenetworklogger_src_components_images_share = 2131231341;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231342;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231343;
        public static int rn_edit_text_material = 2131231370;
        public static int splashscreen = 2131231471;
        public static int splashscreen_image = 2131231472;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131427397;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
        public static int ic_notification = 2131689475;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886109;
        public static int channel_description = 2131886151;
        public static int channel_name = 2131886152;
        public static int connected_server_state = 2131886200;
        public static int default_web_client_id = 2131886203;
        public static int expo_runtime_version = 2131886210;
        public static int expo_splash_screen_resize_mode = 2131886211;
        public static int facebook_app_id = 2131886217;
        public static int facebook_client_token = 2131886218;
        public static int firebase_database_url = 2131886230;
        public static int gcm_defaultSenderId = 2131886231;
        public static int google_api_key = 2131886235;
        public static int google_app_id = 2131886236;
        public static int google_crash_reporting_api_key = 2131886237;
        public static int google_storage_bucket = 2131886238;
        public static int project_id = 2131886359;
        public static int reconnecting_server_state = 2131886362;
        public static int server_default_name_outline = 2131886369;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951629;
        public static int Dialog_Theme = 2131951913;
        public static int ResetEditText = 2131951967;
        public static int Theme_App_SplashScreen = 2131952181;
    }

    public static final class xml {
        private xml() {
        }

        public static int provider_paths = 2132082693;
    }
}
