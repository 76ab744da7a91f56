package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * Base of the API modules. A module lists its names in {@link #apis()} and answers them in
 * {@link #invoke}, or in {@link #invokeApi} when it needs the caller's callback behind a wrapper.
 */
public abstract class BaseApi implements IApi {

    /** The main thread, where modules post results that touch views. */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        invokeApi(event, param, new CallbackWrapper(callback));
    }

    /** Reached through {@link #invoke} when a module does not override it; unanswered names fail. */
    public void invokeApi(String event, JSONObject param, CallbackWrapper callback) {
        callback.onFail();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }

    /** Passes every answer on to the callback the call came with. */
    public static class CallbackWrapper implements ICallback {

        private final ICallback origin;

        public CallbackWrapper(ICallback origin) {
            this.origin = origin;
        }

        public ICallback getOriginCallback() {
            return origin;
        }

        @Override
        public void onSuccess(JSONObject data) {
            origin.onSuccess(data);
        }

        @Override
        public void onFail() {
            origin.onFail();
        }

        @Override
        public void onFail(JSONObject data) {
            origin.onFail(data);
        }

        @Override
        public void onCancel() {
            origin.onCancel();
        }

        @Override
        public void onCancel(JSONObject data) {
            origin.onCancel(data);
        }

        @Override
        public void startActivity(Intent intent) {
            origin.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            origin.startActivityForResult(intent, requestCode);
        }
    }
}
