/*
 * Keeps a FitVideoView's Surface in step with its TextureView's SurfaceTexture. When the texture
 * appears, it wraps and stores a Surface; it clears the Surface when the texture is destroyed and
 * reapplies the fit mode when the size changes.
 */
package app.pip

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.client.FinAppTrace

internal class VideoSurfaceListener(private val player: FitVideoView) :
    TextureView.SurfaceTextureListener {
    /**
     * The pending callback is cleared as well, so it cannot fire for a later texture; returning
     * true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        FinAppTrace.d("VideoView", "onSurfaceTextureDestroyed")
        player.surface = null
        player.surfaceCallback = null
        player.surfaceChangeListener?.onSurfaceLost()
        return true
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        FinAppTrace.d("VideoView", "onSurfaceTextureSizeChanged")
        player.applyFitMode()
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        FinAppTrace.d("VideoView", "onSurfaceTextureAvailable")
        player.surface = Surface(surface)
        // The one-shot callback gets the new surface before the fit mode is applied and the
        // listener is told, and is then cleared.
        player.surfaceCallback?.invoke(player.surface!!)
        player.surfaceCallback = null
        player.applyFitMode()
        player.surfaceChangeListener?.onSurfaceAvailable(player.surface!!)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
