package app.ids;

import com.syvonix.lib.applet.R;

/** The style resources that the SDK's code reads by these names. */
public final class ThemeRes {
    public static final int dialogTheme = R.style.FinAppletScopeDialog;
    public static final int pickerDialog = R.style.FinAppletPickerDialog;
    public static final int pickerDialogAnimation = R.style.FinAppletPickerDialogAnimation;

    private ThemeRes() {
    }
}
