package app.pip

import android.view.Surface

/**
 * Passed to observeSurface, and releases each surface it gets.
 */
internal object SurfaceReleaseAction : (Surface) -> Unit {
    override fun invoke(surface: Surface) {
        releaseSurface(surface)
    }

    private fun releaseSurface(surface: Surface) {
        surface.release()
    }
}
