package app.ids;

import com.syvonix.lib.applet.R;

/** The string resources that the SDK's code reads by these names. */
public final class StringIds {
    public static final int YEAR_SUFFIX = R.string.fin_applet_picker_year_suffix;
    public static final int MONTH_SUFFIX = R.string.fin_applet_picker_month_suffix;
    public static final int DAY_SUFFIX = R.string.fin_applet_picker_day_suffix;
    public static final int hourSuffix = R.string.fin_applet_picker_hour_suffix;
    public static final int minuteSuffix = R.string.fin_applet_picker_minute_suffix;

    private StringIds() {
    }
}
