// Stand-in for the unserved bottom-sheet library: the listener BottomSheet reports to.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, `object`: Any?)

    /** [dismissEvent] is [BottomSheet.DISMISS_EVENT_ITEM_SELECTED] or [BottomSheet.DISMISS_EVENT_MANUAL]. */
    fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int)
}
