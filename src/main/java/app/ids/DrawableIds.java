package app.ids;

import com.syvonix.lib.applet.R;

/** The drawable resources that the SDK's code reads by these names. */
public final class DrawableIds {
    public static final int branoRiaButtonBackground = R.drawable.fin_applet_brano_ria_button_background;
    public static final int confirmBarBackgroundDark = R.drawable.fin_applet_confirm_bar_background_dark;
    public static final int confirmBarBackgroundLight = R.drawable.fin_applet_confirm_bar_background_light;
    public static final int pause_notification = android.R.drawable.ic_media_pause;
    public static final int play_notification = android.R.drawable.ic_media_play;

    private DrawableIds() {
    }
}
