/*
 * Tracks which classes back native views in applets. It has three built-in slots, for live player,
 * live pusher and camera, each replaceable by the host, and an open map from view type to
 * INativeView class. The built-in slots are reported only as class names, while registered views
 * are handed out as classes for lookup by type.
 */
package app.applet

import app.media.Camera
import app.media.LivePlayerView
import app.media.LivePusherView
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import java.util.Collections

class NativeViewManager : INativeViewManager {

    // The SDK's built-ins until the host sets its own.
    private var livePlayerClass: Class<out ILivePlayer>? = LivePlayerView::class.java
    private var livePusherClass: Class<out ILivePusher>? = LivePusherView::class.java
    private var cameraClass: Class<out ICamera>? = Camera::class.java

    private val registeredViews = mutableMapOf<String, Class<out INativeView>>()

    /**
     * Builds a fresh map on each call, adding the name of each non-null built-in class under its
     * tag, for example "camera" mapped to the current camera class's name.
     */
    override fun getInnerRegisterViews(): Map<String, String?> = Collections.emptyMap<String, String?>().toMutableMap().also {
        livePlayerClass?.apply {
            it["live-player"] = name
        }
        livePusherClass?.apply {
            it["live-pusher"] = name
        }
        cameraClass?.apply {
            it["camera"] = name
        }
    }

    override fun getRegisterView(type: String): Class<out INativeView>? {
        return registeredViews[type]
    }

    override fun getRegisterViews(): Map<String, Class<out INativeView>> {
        // Returns a copy, so callers cannot change the registry through it.
        return HashMap(registeredViews)
    }

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        // Registering a type again replaces its class.
        registeredViews[type] = cls
    }

    override fun setCamera(cls: Class<out ICamera>) {
        cameraClass = cls
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        livePlayerClass = cls
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        livePusherClass = cls
    }

    override fun unregisterNativeView(type: String) {
        // Affects only the open map; the three built-in slots are untouched.
        registeredViews.remove(type)
    }

}
