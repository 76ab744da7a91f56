/*
 * Finds the ImageView with ViewIds.pipCloseButton in the player view, throwing if absent.
 */
package app.pip

import android.widget.ImageView
import app.ids.ViewIds

internal class ImageViewProvider(private val playerView: PlayerView) : Function0<ImageView> {

    override fun invoke(): ImageView {
        return playerView.findViewById<ImageView>(ViewIds.pipCloseButton)!!
    }

}
