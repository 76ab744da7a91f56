package com.syvonix.lib.applet.sdk.api;

import com.syvonix.lib.applet.interfaces.ICamera;
import com.syvonix.lib.applet.interfaces.ILivePlayer;
import com.syvonix.lib.applet.interfaces.ILivePusher;
import com.syvonix.lib.applet.interfaces.INativeView;

import java.util.Map;

/**
 * The host registers here the native component classes applets can show, by component type.
 */
public interface INativeViewManager {

    void registerNativeView(String type, Class<? extends INativeView> cls);

    void unregisterNativeView(String type);

    Class<? extends INativeView> getRegisterView(String type);

    Map<String, Class<? extends INativeView>> getRegisterViews();

    void setLivePlayer(Class<? extends ILivePlayer> cls);

    void setLivePusher(Class<? extends ILivePusher> cls);

    void setCamera(Class<? extends ICamera> cls);

    /**
     * The class names set for the built-in "live-player", "live-pusher" and "camera" types.
     */
    Map<String, String> getInnerRegisterViews();
}
