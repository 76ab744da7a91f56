/*
 * Supplies a CoverAdapter with no content and no reaction to updates, so only the base class's
 * positioning and styling apply to the view.
 */
package cover

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class NoopCoverAdapter(context: Context, cover: Cover<NoopCoverAdapter>, coverView: FrameLayout) : CoverAdapter(context, cover, coverView) {

    override fun attachContent(contentView: FrameLayout) {
    }

    override fun onCoverParamsUpdated(coverParams: CoverParams) {
    }
}
