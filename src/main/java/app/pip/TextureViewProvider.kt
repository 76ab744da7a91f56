/*
 * Looks up the TextureView with ViewIds.pipTextureView in the player view on every call, throwing
 * if missing.
 */
package app.pip

import android.view.TextureView
import app.ids.ViewIds

internal class TextureViewProvider(private val playerView: PlayerView) : Function0<TextureView> {

    override fun invoke(): TextureView {
        return playerView.findViewById<TextureView>(ViewIds.pipTextureView)!!
    }

}
