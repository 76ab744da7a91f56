/*
 * A FrameLayout that sends every setLayoutTransition call through a device check. The check drops
 * the transition on one brand and product running API 22 (LOLLIPOP_MR1), and passes it to the
 * superclass on every other device.
 */
package app.page

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

class CompatFrameLayout
@Suppress("unused")
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // Layout transitions are skipped on the GiONEE GN9008 running API 22.
    @Suppress("SpellCheckingInspection")
    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        when {
            Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 &&
                    Build.BRAND == "GiONEE" &&
                    Build.PRODUCT == "GN9008" -> Unit
            else -> super.setLayoutTransition(transition)
        }
    }

    // Every transition request, null included, goes through the device check before reaching
    // FrameLayout.
    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }

}
