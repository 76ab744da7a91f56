package app.ids;

import com.syvonix.lib.applet.R;

/** The layout resources that the SDK's code reads by these names. */
public final class LayoutIds {
    public static final int page = R.layout.fin_applet_page;
    public static final int keyboard = R.layout.fin_applet_keyboard;
    public static final int pipPlayerView = R.layout.fin_applet_pip_player_view;
    public static final int textAreaConfirmBar = R.layout.fin_applet_text_area_confirm_bar;
    public static final int media_notification = R.layout.fin_applet_media_notification;
    public static final int dialogAppletScope = R.layout.fin_applet_dialog_applet_scope;
    public static final int mediaViewer = R.layout.fin_applet_activity_media_viewer;
    public static final int singlePickerDialog = R.layout.fin_applet_picker_single;
    public static final int multiWheelDialog = R.layout.fin_applet_picker_multi;
    public static final int linkagePickerDialog = R.layout.fin_applet_picker_linkage;
    public static final int timePickerDialog = R.layout.fin_applet_picker_linkage;
    public static final int threeLevelPickerDialog = R.layout.fin_applet_picker_linkage;
    public static final int CAST_POPUP_BOTTOM = R.layout.fin_applet_cast_popup;
    public static final int CAST_POPUP_RIGHT = R.layout.fin_applet_cast_popup;

    private LayoutIds() {
    }
}
