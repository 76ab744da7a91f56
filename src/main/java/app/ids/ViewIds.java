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

    private ViewIds() {
    }
}
