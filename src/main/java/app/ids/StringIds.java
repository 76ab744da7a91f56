package app.ids;

import com.syvonix.lib.applet.R;

/** The string resources that the SDK's code reads by these names. */
public final class StringIds {
    public static final int YEAR_SUFFIX = R.string.fin_applet_picker_year_suffix;
    public static final int MONTH_SUFFIX = R.string.fin_applet_picker_month_suffix;
    public static final int DAY_SUFFIX = R.string.fin_applet_picker_day_suffix;
    public static final int hourSuffix = R.string.fin_applet_picker_hour_suffix;
    public static final int minuteSuffix = R.string.fin_applet_picker_minute_suffix;
    public static final int appletRunningInForeground = R.string.fin_applet_foreground_service_text;
    public static final int appletTypeTrial = R.string.fin_applet_type_trial;
    public static final int appletTypeTemporary = R.string.fin_applet_type_temporary;
    public static final int appletTypeDevelopment = R.string.fin_applet_type_development;
    public static final int appletTypeInfoLoading = R.string.fin_applet_type_info_loading;
    public static final int appletTypeInfoClose = R.string.fin_applet_type_info_close;
    public static final int launchTitleNetException = R.string.fin_applet_launch_title_net_exception;
    public static final int dataDecryptFailure = R.string.fin_applet_data_decrypt_failure;
    public static final int data_decrypt_failure = R.string.fin_applet_data_decrypt_failure;
    public static final int frameworkVersionInvalid = R.string.fin_applet_framework_version_invalid;
    public static final int framework_version_invalid = R.string.fin_applet_framework_version_invalid;
    public static final int frameworkLinkInvalid = R.string.fin_applet_framework_link_invalid;
    public static final int framework_link_invalid = R.string.fin_applet_framework_link_invalid;
    public static final int frameworkUnzipFailed = R.string.fin_applet_framework_unzip_failed;
    public static final int framework_unzip_failed = R.string.fin_applet_framework_unzip_failed;
    public static final int getFrameworkInfoFailed = R.string.fin_applet_framework_info_failed;
    public static final int framework_info_failed = R.string.fin_applet_framework_info_failed;
    public static final int frameworkFileNotExist = R.string.fin_applet_framework_file_not_exist;
    public static final int framework_file_not_exist = R.string.fin_applet_framework_file_not_exist;
    public static final int frameworkMd5Failed = R.string.fin_applet_framework_md5_failed;
    public static final int framework_md5_failed = R.string.fin_applet_framework_md5_failed;
    public static final int applet_url_null = R.string.fin_applet_applet_url_null;
    public static final int applet_file_null = R.string.fin_applet_applet_file_null;
    public static final int applet_md5_failed = R.string.fin_applet_applet_md5_failed;
    public static final int fin_framework_verfiy_fail = R.string.fin_applet_package_verify_fail;
    public static final int fin_framework_verfiy_fail1 = R.string.fin_applet_subpackage_verify_fail;
    public static final int invalidLicense = R.string.fin_applet_invalid_license;
    public static final int startAppletDisabled = R.string.fin_applet_start_applet_disabled;
    public static final int startAppletNotAllowed = R.string.fin_applet_start_applet_not_allowed;
    public static final int startAppletRestricted = R.string.fin_applet_start_applet_restricted;
    public static final int appIdIsEmpty = R.string.fin_applet_app_id_is_empty;
    public static final int codeIdIsEmpty = R.string.fin_applet_code_id_is_empty;
    public static final int networkUnavailable = R.string.fin_applet_network_unavailable;
    public static final int networkIsNotConnected = R.string.fin_applet_network_is_not_connected;
    public static final int checkNetworkThenStartApplet = R.string.fin_applet_check_network_then_start_applet;
    public static final int unknownAppletType = R.string.fin_applet_unknown_applet_type;
    public static final int appletRouterUrlScheme = R.string.fin_applet_router_url_scheme;
    public static final int appletLoadFailedTitle = R.string.fin_applet_load_failed_title;
    public static final int serviceError = R.string.fin_applet_service_error;
    public static final int network_is_not_connected = R.string.fin_applet_network_is_not_connected;
    public static final int connect_network_then_start_applet = R.string.fin_applet_check_network_then_start_applet;
    public static final int networkNotConnectedTitle = R.string.fin_applet_network_is_not_connected;
    public static final int networkNotConnectedMessage = R.string.fin_applet_check_network_then_start_applet;
    public static final int confirm = R.string.fin_applet_confirm;
    public static final int fin_applet_page_not_found = R.string.fin_applet_page_not_found;
    public static final int htmlPageErrorTitle = R.string.fin_applet_page_not_found;
    public static final int fin_applet_service_file_not_found = R.string.fin_applet_service_file_not_found;
    public static final int fin_applet_service_timeout = R.string.fin_applet_service_timeout;
    public static final int fin_applet_loading = R.string.fin_applet_loading;
    public static final int fin_applet_retry = R.string.fin_applet_retry;
    public static final int moreMenuForward = R.string.fin_applet_more_menu_forward;
    public static final int finIdeAlertInvalidChannel = R.string.fin_ide_alert_invalid_channel;
    public static final int finIdeAlertDebugDisconnect = R.string.fin_ide_alert_debug_disconnect;
    public static final int finIdeAlertServerUnavailable = R.string.fin_ide_alert_server_unavailable;
    public static final int remoteDebugConfirmExit = R.string.remote_debug_confirm_exit;
    public static final int finIdeOk = R.string.fin_ide_ok;
    public static final int finIdeCancel = R.string.fin_ide_cancel;
    public static final int scopeDescFormat = R.string.fin_applet_scope_desc_format;
    public static final int scopeUserInfo = R.string.fin_applet_scope_user_info;
    public static final int scopePhoneNumber = R.string.fin_applet_scope_phone_number;
    public static final int scopeLocation = R.string.fin_applet_scope_location;
    public static final int scopeLocationBackground = R.string.fin_applet_scope_location_background;
    public static final int scopePhotosAlbum = R.string.fin_applet_scope_photos_album;
    public static final int scopePhoneContact = R.string.fin_applet_scope_phone_contact;
    public static final int scopeCamera = R.string.fin_applet_scope_camera;
    public static final int scopeRecord = R.string.fin_applet_scope_record;
    public static final int scopeBluetooth = R.string.fin_applet_scope_bluetooth;

    private StringIds() {
    }
}
