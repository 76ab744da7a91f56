/*
 * Feeds TextureView surface events into a PlayerView, wrapping a ready texture in a Surface and
 * handing it to any pending callback.
 */
package app.pip

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

internal class VideoSurfaceListener2(private val view: PlayerView) : TextureView.SurfaceTextureListener {


	override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
		view.surface = Surface(surfaceTexture)
		val callback = view.surfaceCallback
		if (callback != null) {
			callback(view.surface!!)
		}
		// Cleared so the callback runs at most once.
		view.surfaceCallback = null
	}

	override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
		view.surfaceCallback = null
		// Returning false leaves releasing the SurfaceTexture to the caller.
		return false
	}

	override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
	}

	override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
	}

}
