package app.lifecycle

/**
 * Hears the steps of a BaseActivity's life through its [LifecycleRegistry]. Each step is optional.
 */
interface LifecycleCallback {

    fun onCreate() {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {}
}
