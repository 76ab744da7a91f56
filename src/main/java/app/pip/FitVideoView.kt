/*
 * Hosts a centered TextureView on a black background and resizes it to the video according to a
 * fit mode: fill, cover, contain, or the video's own pixel size for any other mode. The resize is
 * recomputed whenever the video size, this view's size, its visibility or the mode changes. It
 * takes effect only once both sizes are positive. Surface delivery is split: whenSurfaceReady uses
 * the stored surface at once, otherwise it parks one callback in surfaceCallback.
 */
package app.pip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.MainThread
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max
import kotlin.math.min

/**
 * 按照指定的fit模式适应宿主的
 */
class FitVideoView(context: Context) : FrameLayout(context) {

	private val textureView = TextureView(context)

	interface SurfaceChangeListener {
		fun onSurfaceAvailable(surface: Surface)
		fun onSurfaceLost()
	}

	init {
		FinAppTrace.d("VideoView", "init this.hashcode=${hashCode()}")
		setBackgroundColor(Color.BLACK)
		textureView.surfaceTextureListener = VideoSurfaceListener(this)
		val params = android.widget.FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT,
		)
		params.gravity = Gravity.CENTER
		addView(textureView, params)
	}

	internal var surface: Surface? = null
	internal var surfaceCallback: ((Surface) -> Unit)? = null
	private var videoWidth = 0
	private var videoHeight = 0

	@MainThread
	fun getCurrentFrame(): Bitmap? {
		// Returns null while no surface is stored; otherwise it returns the TextureView's current
		// content as a bitmap.
		return if (surface == null) null else textureView.bitmap
	}

	fun setVideoSize(width: Int, height: Int) {
		videoWidth = width
		videoHeight = height
		applyFitMode()
	}

	@MainThread
	fun whenSurfaceReady(callback: (Surface) -> Unit) {
		val surface = surface
		if (surface != null) {
			callback(surface)
			return
		}
		// Only one pending callback is kept; a second call before a surface exists replaces the
		// first.
		surfaceCallback = callback
	}

	override fun onSizeChanged(measuredW: Int, measuredH: Int, w: Int, h: Int) {
		super.onSizeChanged(measuredW, measuredH, w, h)
		FinAppTrace.d("VideoView", "onSizeChanged w=${measuredW} h=${measuredH}")
		applyFitMode()
	}

	override fun onVisibilityChanged(changedView: View, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)
		// Reruns the fit only when this view itself turns visible; visibility changes reported for
		// ancestors are ignored.
		if (this === changedView && visibility == VISIBLE) {
			FinAppTrace.d("VideoView", "onVisibilityChanged")
			applyFitMode()
		}
	}


	/**
	 * Defaults to contain; any string other than fill, cover or contain shows the video at its
	 * pixel size.
	 */
	private var fitMode = "contain"
	fun setObjectFitMode(fitMode: String) {
		FinAppTrace.d("VideoView", "setFitMode(${fitMode}) this.fitMode=${this.fitMode}")
		// An empty mode keeps the current one, and an unchanged mode skips the relayout.
		if (fitMode.isEmpty()) return
		if (this.fitMode == fitMode) return
		this.fitMode = fitMode
		applyFitMode()
	}

	internal fun applyFitMode() {
		// Needs a positive video size from setVideoSize and a laid-out size for this view;
		// otherwise it returns and a later trigger retries.
		if (videoWidth <= 0 || videoHeight <= 0) {
			FinAppTrace.d("VideoView", "handleFitMode fail setVideoSize not called")
			return
		}
		val vw = width
		val vh = height
		if (vw <= 0 || vh <= 0) {
			FinAppTrace.d("VideoView", "handleFitMode fail not measure")
			return
		}
		// Example with a 1000x500 view and a 2000x800 video: scaleX is 0.5 and scaleY is 0.625.
		// Cover takes 0.625 and gives 1250x500, overflowing the sides. Contain takes 0.5 and gives
		// 1000x400, letterboxed. Fill gives 1000x500.
		val (targetW, targetH) = when (fitMode) {
			"fill" -> vw to vh

			"cover" -> {
				val scaleX = vw.toFloat() / videoWidth
				val scaleY = vh.toFloat() / videoHeight
				val scale = max(scaleX, scaleY)
				(videoWidth * scale).toInt() to (videoHeight * scale).toInt()
			}

			"contain" -> {
				val scaleX = vw.toFloat() / videoWidth
				val scaleY = vh.toFloat() / videoHeight
				val scale = min(scaleX, scaleY)
				(videoWidth * scale).toInt() to (videoHeight * scale).toInt()
			}

			else -> {
				videoWidth to videoHeight
			}
		}
		// Layout params change only when the size differs, and the change goes through the view's
		// message queue instead of being applied inside the triggering callback.
		if (textureView.width != targetW || textureView.height != targetH) {
			textureView.post {
				val params = textureView.layoutParams as LayoutParams
				params.width = targetW
				params.height = targetH
				textureView.layoutParams = params
			}
		}
	}


	/**
	 * setOnSurfaceChange replaces any earlier listener; only one is held.
	 */
	internal var surfaceChangeListener: SurfaceChangeListener? = null
	fun setOnSurfaceChange(callback: SurfaceChangeListener) {
		surfaceChangeListener = callback
	}
}
