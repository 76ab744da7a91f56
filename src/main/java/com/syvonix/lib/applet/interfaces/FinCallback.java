package com.syvonix.lib.applet.interfaces;

/**
 * Result callback of the SDK's asynchronous calls. Java, so that implementations may declare the
 * result as nullable or non-null.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
