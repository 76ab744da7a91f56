package app.bridge;

/**
 * Written in Java (app/bridge/PerformanceCallback.java): it carries the binder of an
 * IPerformanceCallback and has the nested ApiCallback that callers subclass.
 */
parcelable PerformanceCallback;
