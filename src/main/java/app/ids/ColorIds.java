package app.ids;

import com.syvonix.lib.applet.R;

/** The color resources that the SDK's code reads by these names. */
public final class ColorIds {
    public static final int selectedTextColor = R.color.fin_applet_picker_selected_text;
    public static final int normalTextColor = R.color.fin_applet_picker_normal_text;
    public static final int dividerColor = R.color.fin_applet_picker_divider;

    private ColorIds() {
    }
}
