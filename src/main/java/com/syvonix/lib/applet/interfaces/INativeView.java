package com.syvonix.lib.applet.interfaces;

import android.content.Context;
import android.view.View;

import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams;
import com.syvonix.lib.applet.model.ShowNativeViewParams;

import java.util.Map;

/** A native component class that the host registers by type; the SDK creates it by reflection. */
public interface INativeView {

    View onCreateView(Context context, ShowNativeViewParams params, EventChannel eventChannel);

    void onUpdateView(Context context, ShowNativeViewParams params, View view);

    void onDestroyView(Context context, String viewId, View view);

    void onInvokeNativeViewTask(Context context, InvokeNativeViewTaskParams params, View view, ICallback callback);

    /** Sends a view's events to the page. */
    interface EventChannel {
        void send(String eventName, Map<String, Object> detail);
    }

    /** The answer of a view task. */
    interface ICallback {
        void onSuccess(Map<String, Object> data);

        void onFail(Map<String, Object> data);
    }
}
