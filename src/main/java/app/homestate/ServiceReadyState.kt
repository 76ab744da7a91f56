/*
 * Applies the applet's display settings once the service reports ready. onCreate fires the
 * on_service_ready event, initialises appConfig if that has not happened yet, notifies the
 * listener and makes the WebView background transparent, then sets the secure-window flag, the
 * watermark and the theme in that order, so these follow the now-initialised config.
 */
package app.homestate

import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.util.ThemeUtils
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class ServiceReadyState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val initialPath: String?
) : HomeActivityState(activity) {

    private fun applyScreenshotFlag() {
        // FLAG_SECURE blocks screenshots and screen recording of the window, so it is set only
        // when screenshots are disabled.
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun applyWatermark() {
        try {
            if (appConfig.enableWatermark) {
                // Without a configured factory class the watermark step returns early; reflection
                // failures, including a class that is not an IFinWatermarkFactory, land in the
                // catch and are only printed.
                val factoryClass = finAppConfig.watermarkFactoryClass ?: return
                val factory = Class.forName(factoryClass).newInstance() as IFinWatermarkFactory
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                finAppletContainer.setWatermarkView(
                    factory.createWatermarkView(
                        activity,
                        params,
                        appContext.getFinAppInfo(),
                        appConfig.getWatermarkExtra()
                    )
                )
                finAppletContainer.getWatermarkView()?.let { view ->
                    if (view.layoutParams == null) {
                        root.addView(view, params)
                    } else {
                        root.addView(view)
                    }
                }
            } else {
                // When watermarks are disabled, a previously set watermark view is detached from
                // root.
                finAppletContainer.getWatermarkView()?.let {
                    root.removeView(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleServiceReady() {
        engine.onFinAppletEvent("on_service_ready", immediate = false)
        val containerInitialized = appConfig.isInitialized
        if (!containerInitialized) {
            appConfig.initConfig(activity, initialPath)
        }
        eventListener.onServiceReady()
        renderer.setWebViewBackgroundColor(
            ContextCompat.getColor(activity, android.R.color.transparent)
        )
        applyScreenshotFlag()
        applyWatermark()
        ThemeUtils.updateTheme(activity, renderer, appConfig)
    }

    override fun onCreate() {
        super.onCreate()
        handleServiceReady()
    }

}
