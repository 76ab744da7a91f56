package app.camera3

import android.graphics.SurfaceTexture
import android.view.TextureView

/** Keeps [view]'s surface size and runs its pending open once the surface exists. */
internal class SurfaceListener(private val view: Camera1View) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        view.getSurfaceSize().set(width, height)
        view.pendingOpen?.let {
            view.pendingOpen = null
            it.run()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        view.getSurfaceSize().set(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        view.close()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
