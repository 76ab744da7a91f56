package app.refresh

import android.content.Context
import app.display.dip

/**
 * The applet page's pull-down refresh header: the classic spinner, 64 dp high.
 */
class FinRefreshHeader(context: Context) : ClassicRefreshHeader(context) {

    init {
        minimumHeight = context.dip(64)
    }
}
