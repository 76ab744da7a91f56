package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/** An API module that also answers synchronous calls, whose result is returned as JSON text. */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject param);
}
