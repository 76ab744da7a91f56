package app.ids;

import com.syvonix.lib.applet.R;

/** The style resources that the SDK's code reads by these names. */
public final class ThemeRes {
    public static final int dialogTheme = R.style.FinAppletScopeDialog;
    public static final int pickerDialog = R.style.FinAppletPickerDialog;
    public static final int pickerDialogAnimation = R.style.FinAppletPickerDialogAnimation;
    public static final int a = R.style.FinAppletBottomSheet;
    public static final int d = R.style.FinAppletBottomSheetDark;
    public static final int LIGHT = R.style.FinAppletBottomSheet;
    public static final int DEFAULT = R.style.FinAppletBottomSheet;
    public static final int DARK = R.style.FinAppletBottomSheetDark;
    public static final int BOTTOM = R.style.FinAppletBottomSheet;
    public static final int RIGHT = R.style.FinAppletBottomSheet;

    private ThemeRes() {
    }
}
