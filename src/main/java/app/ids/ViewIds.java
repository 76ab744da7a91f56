package app.ids;

import com.syvonix.lib.applet.R;

/** Resource ids that the SDK's code reads by these names. */
public final class ViewIds {
    public static final int postDelayedRunnable = R.id.fin_applet_post_delayed_runnable;

    private ViewIds() {
    }
}
