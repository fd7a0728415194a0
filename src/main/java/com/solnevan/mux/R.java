package com.solnevan.mux;

/**
 * 资源 ID 常量定义
 */
public final class R {

    private R() {}

    /**
     * 数组资源
     */
    public static final class array {

        public static int dark_mode = 2130903040;

        public static int dark_mode_values = 2130903041;

        private array() {}
    }

    /**
     * 属性定义
     */
    public static final class attr {

        public static int colorStatusPending = 2130968889;

        public static int colorStatusRunning = 2130968890;

        private attr() {}
    }

    /**
     * 颜色资源
     */
    public static final class color {

        public static int ic_launcher_background = 2131099743;

        public static int log_console_background = 2131099744;

        public static int log_console_outline = 2131099745;

        public static int log_data = 2131099746;

        public static int log_error = 2131099747;

        public static int log_level = 2131099748;

        public static int log_selection = 2131099749;

        public static int log_source = 2131099750;

        public static int log_time = 2131099751;

        public static int log_warning = 2131099752;

        public static int md_theme_dark_background = 2131100538;

        public static int md_theme_dark_error = 2131100539;

        public static int md_theme_dark_errorContainer = 2131100540;

        public static int md_theme_dark_inverseOnSurface = 2131100541;

        public static int md_theme_dark_inversePrimary = 2131100542;

        public static int md_theme_dark_inverseSurface = 2131100543;

        public static int md_theme_dark_onBackground = 2131100544;

        public static int md_theme_dark_onError = 2131100545;

        public static int md_theme_dark_onErrorContainer = 2131100546;

        public static int md_theme_dark_onPrimary = 2131100547;

        public static int md_theme_dark_onPrimaryContainer = 2131100548;

        public static int md_theme_dark_onSecondary = 2131100549;

        public static int md_theme_dark_onSecondaryContainer = 2131100550;

        public static int md_theme_dark_onSurface = 2131100551;

        public static int md_theme_dark_onSurfaceVariant = 2131100552;

        public static int md_theme_dark_onTertiary = 2131100553;

        public static int md_theme_dark_onTertiaryContainer = 2131100554;

        public static int md_theme_dark_outline = 2131100555;

        public static int md_theme_dark_outlineVariant = 2131100556;

        public static int md_theme_dark_primary = 2131100557;

        public static int md_theme_dark_primaryContainer = 2131100558;

        public static int md_theme_dark_scrim = 2131100559;

        public static int md_theme_dark_secondary = 2131100560;

        public static int md_theme_dark_secondaryContainer = 2131100561;

        public static int md_theme_dark_shadow = 2131100562;

        public static int md_theme_dark_surface = 2131100563;

        public static int md_theme_dark_surfaceContainer = 2131100564;

        public static int md_theme_dark_surfaceContainerHigh = 2131100565;

        public static int md_theme_dark_surfaceContainerHighest = 2131100566;

        public static int md_theme_dark_surfaceContainerLow = 2131100567;

        public static int md_theme_dark_surfaceContainerLowest = 2131100568;

        public static int md_theme_dark_surfaceTint = 2131100569;

        public static int md_theme_dark_surfaceVariant = 2131100570;

        public static int md_theme_dark_tertiary = 2131100571;

        public static int md_theme_dark_tertiaryContainer = 2131100572;

        public static int md_theme_light_background = 2131100573;

        public static int md_theme_light_error = 2131100574;

        public static int md_theme_light_errorContainer = 2131100575;

        public static int md_theme_light_inverseOnSurface = 2131100576;

        public static int md_theme_light_inversePrimary = 2131100577;

        public static int md_theme_light_inverseSurface = 2131100578;

        public static int md_theme_light_onBackground = 2131100579;

        public static int md_theme_light_onError = 2131100580;

        public static int md_theme_light_onErrorContainer = 2131100581;

        public static int md_theme_light_onPrimary = 2131100582;

        public static int md_theme_light_onPrimaryContainer = 2131100583;

        public static int md_theme_light_onSecondary = 2131100584;

        public static int md_theme_light_onSecondaryContainer = 2131100585;

        public static int md_theme_light_onSurface = 2131100586;

        public static int md_theme_light_onSurfaceVariant = 2131100587;

        public static int md_theme_light_onTertiary = 2131100588;

        public static int md_theme_light_onTertiaryContainer = 2131100589;

        public static int md_theme_light_outline = 2131100590;

        public static int md_theme_light_outlineVariant = 2131100591;

        public static int md_theme_light_primary = 2131100592;

        public static int md_theme_light_primaryContainer = 2131100593;

        public static int md_theme_light_scrim = 2131100594;

        public static int md_theme_light_secondary = 2131100595;

        public static int md_theme_light_secondaryContainer = 2131100596;

        public static int md_theme_light_shadow = 2131100597;

        public static int md_theme_light_surface = 2131100598;

        public static int md_theme_light_surfaceContainer = 2131100599;

        public static int md_theme_light_surfaceContainerHigh = 2131100600;

        public static int md_theme_light_surfaceContainerHighest = 2131100601;

        public static int md_theme_light_surfaceContainerLow = 2131100602;

        public static int md_theme_light_surfaceContainerLowest = 2131100603;

        public static int md_theme_light_surfaceTint = 2131100604;

        public static int md_theme_light_surfaceVariant = 2131100605;

        public static int md_theme_light_tertiary = 2131100606;

        public static int md_theme_light_tertiaryContainer = 2131100607;

        public static int seed = 2131100680;

        private color() {}
    }

    /**
     * 绘制资源
     */
    public static final class drawable {

        public static int baseline_add_24 = 2131230841;

        public static int baseline_alt_route_24 = 2131230842;

        public static int baseline_article_24 = 2131230843;

        public static int baseline_battery_saver_24 = 2131230844;

        public static int baseline_bug_report_24 = 2131230845;

        public static int baseline_coffee_24 = 2131230846;

        public static int baseline_content_copy_24 = 2131230847;

        public static int baseline_dark_mode_24 = 2131230848;

        public static int baseline_data_saver_off_24 = 2131230849;

        public static int baseline_delete_24 = 2131230850;

        public static int baseline_dns_24 = 2131230851;

        public static int baseline_download_24 = 2131230852;

        public static int baseline_edit_24 = 2131230853;

        public static int baseline_filter_alt_24 = 2131230854;

        public static int baseline_filter_alt_outline_24 = 2131230855;

        public static int baseline_info_24 = 2131230856;

        public static int baseline_link_24 = 2131230857;

        public static int baseline_notification_important_24 = 2131230858;

        public static int baseline_notifications_active_24 = 2131230859;

        public static int baseline_open_in_browser_24 = 2131230860;

        public static int baseline_open_in_new_24 = 2131230861;

        public static int baseline_picture_in_picture_24 = 2131230862;

        public static int baseline_power_settings_new_24 = 2131230863;

        public static int baseline_refresh_24 = 2131230864;

        public static int baseline_remove_24 = 2131230865;

        public static int baseline_restart_alt_24 = 2131230866;

        public static int baseline_save_24 = 2131230867;

        public static int baseline_settings_24 = 2131230868;

        public static int baseline_upload_24 = 2131230869;

        public static int baseline_warning_24 = 2131230870;

        public static int baseline_wifi_lock_24 = 2131230871;

        public static int ic_notification_handmade = 2131230906;

        public static int logo = 2131230908;

        public static int status_dot = 2131231042;

        private drawable() {}
    }

    /**
     * ID 资源
     */
    public static final class id {

        public static int accessCode = 2131296272;

        public static int accessCodeLayout = 2131296273;

        public static int addFab = 2131296330;

        public static int addForm = 2131296331;

        public static int appBarLayout = 2131296343;

        public static int basePort = 2131296356;

        public static int basePortLayout = 2131296357;

        public static int bubble = 2131296369;

        public static int bubbleDown = 2131296370;

        public static int bubbleStatus = 2131296371;

        public static int bubbleUp = 2131296372;

        public static int busy = 2131296373;

        public static int bytesDown = 2131296375;

        public static int bytesUp = 2131296376;

        public static int clearLog = 2131296393;

        public static int connections = 2131296402;

        public static int connectionsCreated = 2131296403;

        public static int edit = 2131296453;

        public static int emptyState = 2131296458;

        public static int endpoint = 2131296461;

        public static int endpointCard = 2131296462;

        public static int errorCard = 2131296466;

        public static int errorDetail = 2131296467;

        public static int fontSizePreview = 2131296485;

        public static int fontSizeSlider = 2131296486;

        public static int formTitle = 2131296488;

        public static int instanceList = 2131296522;

        public static int instancesFragment = 2131296523;

        public static int listenAddress = 2131296541;

        public static int listenAddressLayout = 2131296542;

        public static int loading = 2131296543;

        public static int logDestructiveActions = 2131296545;

        public static int logDisplaySettings = 2131296546;

        public static int logFilter = 2131296547;

        public static int logFontSize = 2131296548;

        public static int logFragment = 2131296549;

        public static int logHorizontalScroll = 2131296550;

        public static int logScroll = 2131296551;

        public static int logText = 2131296552;

        public static int logWordWrap = 2131296553;

        public static int name = 2131296619;

        public static int nameLayout = 2131296620;

        public static int nav_bar = 2131296621;

        public static int nav_graph = 2131296623;

        public static int nav_host = 2131296624;

        public static int panelCollapse = 2131296673;

        public static int panelEmpty = 2131296674;

        public static int panelHeader = 2131296675;

        public static int panelInstances = 2131296676;

        public static int panelInstancesScroll = 2131296677;

        public static int panelLogs = 2131296678;

        public static int panelOpenApp = 2131296679;

        public static int panelSummary = 2131296680;

        public static int password = 2131296686;

        public static int passwordLayout = 2131296687;

        public static int progress = 2131296701;

        public static int refresh = 2131296709;

        public static int remove = 2131296710;

        public static int root = 2131296718;

        public static int rowDetail = 2131296720;

        public static int rowName = 2131296721;

        public static int rowStatus = 2131296722;

        public static int rowToggle = 2131296723;

        public static int saveLog = 2131296726;

        public static int settingsContainer = 2131296752;

        public static int settingsFragment = 2131296753;

        public static int speedDown = 2131296773;

        public static int speedUp = 2131296774;

        public static int status = 2131296793;

        public static int statusCard = 2131296794;

        public static int statusTitle = 2131296795;

        public static int submit = 2131296799;

        public static int subtitle = 2131296801;

        public static int switchWidget = 2131296803;

        public static int toggle = 2131296840;

        public static int topAppBar = 2131296842;

        public static int versionText = 2131296862;

        private id() {}
    }

    /**
     * 布局资源
     */
    public static final class layout {

        public static int activity_main = 2131492892;

        public static int dialog_edit_instance = 2131492909;

        public static int dialog_log_font_size = 2131492910;

        public static int fragment_instances = 2131492912;

        public static int fragment_log = 2131492913;

        public static int fragment_settings = 2131492914;

        public static int item_instance = 2131492918;

        public static int layout_add_instance = 2131492919;

        public static int overlay_bubble = 2131492983;

        public static int overlay_instance_row = 2131492984;

        public static int overlay_panel = 2131492985;

        public static int preference_material_switch = 2131492996;

        public static int sheet_add_instance = 2131493006;

        private layout() {}
    }

    /**
     * 菜单资源
     */
    public static final class menu {

        public static int menu_log = 2131623936;

        public static int menu_nav = 2131623937;

        private menu() {}
    }

    /**
     * 应用图标
     */
    public static final class mipmap {

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    /**
     * 导航图
     */
    public static final class navigation {

        public static int nav_graph = 2131755008;

        private navigation() {}
    }

    /**
     * 字符串
     */
    public static final class string {

        public static int app_name = 2131886108;

        private string() {}
    }

    /**
     * 样式
     */
    public static final class style {

        public static int Base_Theme_SakuraMux = 2131951743;

        public static int MaterialPreferenceThemeOverlay = 2131951945;

        public static int MaterialSwitchPreferenceCompat = 2131951946;

        public static int Theme_SakuraMux = 2131952499;

        public static int Theme_SakuraMux_NoDynamic = 2131952500;

        private style() {}
    }

    /**
     * XML 资源
     */
    public static final class xml {

        public static int backup_rules = 2132082688;

        public static int data_extraction_rules = 2132082689;

        public static int preferences = 2132082695;

        private xml() {}
    }

}
