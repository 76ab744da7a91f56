package app.ids;

import com.syvonix.lib.applet.R;

/** Resource ids that the SDK's code reads by these names. */
public final class AnimIds {
    public static final int slideInRight = R.anim.fin_applet_anim_slide_in_right;
    public static final int slideOutLeft = R.anim.fin_applet_anim_slide_out_left;

    private AnimIds() {
    }
}
