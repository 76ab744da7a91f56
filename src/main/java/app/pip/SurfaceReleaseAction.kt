package app.pip

import android.view.Surface

/**
 * Passed to observeSurface, and hands each surface to SurfaceReleaser.
 */
internal object SurfaceReleaseAction : (Surface) -> Unit {
    override fun invoke(surface: Surface) {
        releaseSurface(surface)
    }

    private fun releaseSurface(surface: Surface) {
        SurfaceReleaser.release(surface)
    }
}
