package app.ids;

import com.syvonix.lib.applet.R;

/** Resource ids that the SDK's code reads by these names. */
public final class ViewIds {
    public static final int postDelayedRunnable = R.id.fin_applet_post_delayed_runnable;
    public static final int rootLayout = R.id.fin_applet_root_layout;
    public static final int navigationBar = R.id.fin_applet_navigation_bar;
    public static final int pageContainer = R.id.fin_applet_page_container;
    public static final int cover = R.id.fin_applet_cover;
    public static final int topTabBarContainer = R.id.fin_applet_top_tab_bar_container;
    public static final int bottomTabBarContainer = R.id.fin_applet_bottom_tab_bar_container;
    public static final int moreMenuAnchor = R.id.fin_applet_more_menu_anchor;
    public static final int camera_layout = R.id.camera_layout;
    public static final int videoFullscreenId = R.id.fin_applet_video_fullscreen;
    public static final int keyboard = R.id.fin_applet_keyboard;
    public static final int hideButton = R.id.fin_applet_keyboard_hide;
    public static final int b0 = R.id.fin_applet_keyboard_b0;
    public static final int b1 = R.id.fin_applet_keyboard_b1;
    public static final int b2 = R.id.fin_applet_keyboard_b2;
    public static final int b3 = R.id.fin_applet_keyboard_b3;
    public static final int b4 = R.id.fin_applet_keyboard_b4;
    public static final int b5 = R.id.fin_applet_keyboard_b5;
    public static final int b6 = R.id.fin_applet_keyboard_b6;
    public static final int b7 = R.id.fin_applet_keyboard_b7;
    public static final int b8 = R.id.fin_applet_keyboard_b8;
    public static final int b9 = R.id.fin_applet_keyboard_b9;
    public static final int bX = R.id.fin_applet_keyboard_bX;
    public static final int deleteButton = R.id.fin_applet_keyboard_delete;
    public static final int pipTextureView = R.id.fin_applet_pip_texture_view;
    public static final int pipCloseButton = R.id.fin_applet_pip_close_button;
    public static final int pipProgressBar = R.id.fin_applet_pip_progress_bar;
    public static final int pipPlayerView = R.id.fin_applet_pip_player_view;
    public static final int confirmBarContainer = R.id.fin_applet_confirm_bar_container;
    public static final int confirmButton = R.id.fin_applet_confirm_button;
    public static final int holdKeyboardTag = R.id.fin_applet_hold_keyboard_tag;
    public static final int title = R.id.fin_applet_media_notification_title;
    public static final int image = R.id.fin_applet_media_notification_image;
    public static final int control = R.id.fin_applet_media_notification_control;
    public static final int orientationLayout = R.id.fin_applet_scope_orientation_layout;
    public static final int tvAllowUsing = R.id.fin_applet_scope_tv_allow_using;
    public static final int tvAllowBackground = R.id.fin_applet_scope_tv_allow_background;
    public static final int tvTitle = R.id.fin_applet_scope_tv_title;
    public static final int tvApply = R.id.fin_applet_scope_tv_apply;
    public static final int tvDesc = R.id.fin_applet_scope_tv_desc;
    public static final int tvDetail = R.id.fin_applet_scope_tv_detail;
    public static final int tvAuthNoticeTitle = R.id.fin_applet_scope_tv_auth_notice_title;
    public static final int tvAuthNotice = R.id.fin_applet_scope_tv_auth_notice;
    public static final int tvAppType = R.id.fin_applet_scope_tv_app_type;
    public static final int ivAuthInfo = R.id.fin_applet_scope_iv_auth_info;
    public static final int ivAuthBack = R.id.fin_applet_scope_iv_auth_back;
    public static final int ivAllowUsing = R.id.fin_applet_scope_iv_allow_using;
    public static final int ivAllowBackground = R.id.fin_applet_scope_iv_allow_background;
    public static final int ivAvatar = R.id.fin_applet_scope_iv_avatar;
    public static final int btnDeny = R.id.fin_applet_scope_btn_deny;
    public static final int btnAllow = R.id.fin_applet_scope_btn_allow;
    public static final int svLocationBackground = R.id.fin_applet_scope_sv_location_background;
    public static final int rlAllowUsing = R.id.fin_applet_scope_rl_allow_using;
    public static final int rlAllowBackground = R.id.fin_applet_scope_rl_allow_background;
    public static final int rlPlaceholder = R.id.fin_applet_scope_rl_placeholder;
    public static final int viewSwitcher = R.id.fin_applet_scope_view_switcher;
    public static final int llTitle = R.id.fin_applet_picker_ll_title;
    public static final int btnCancel = R.id.fin_applet_picker_btn_cancel;
    public static final int btnConfirm = R.id.fin_applet_picker_btn_confirm;
    public static final int wheelView = R.id.fin_applet_picker_wheel_view;
    public static final int linkagePickerView = R.id.fin_applet_picker_linkage_view;
    public static final int llWheelContainer = R.id.fin_applet_picker_ll_wheel_container;
    public static final int RV_FIN_CAST_DEVICES = R.id.fin_applet_cast_devices;
    public static final int FIN_CAST_CLOSE = R.id.fin_applet_cast_close;
    public static final int FIN_CAST_TIPS = R.id.fin_applet_cast_tips;
    public static final int mediaViewerPager = R.id.fin_applet_media_viewer_pager;

    private ViewIds() {
    }
}
