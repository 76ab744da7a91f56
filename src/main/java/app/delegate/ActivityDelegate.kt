package app.delegate

import android.app.Activity

/** Base of the helpers that act on behalf of one activity. */
open class ActivityDelegate(val activity: Activity)
