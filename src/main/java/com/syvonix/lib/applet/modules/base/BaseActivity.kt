package com.syvonix.lib.applet.modules.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.lifecycle.LifecycleCallback
import app.lifecycle.LifecycleRegistry

/**
 * The SDK's base for its activities. FinAppBaseActivity, the applet process's activity, builds on
 * it. Each lifecycle step is told to the observers of [lifecycleRegistry].
 */
open class BaseActivity : AppCompatActivity() {

    val lifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.dispatch(LifecycleCallback::onCreate)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.dispatch(LifecycleCallback::onStart)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.dispatch(LifecycleCallback::onResume)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.dispatch(LifecycleCallback::onPause)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.dispatch(LifecycleCallback::onStop)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.dispatch(LifecycleCallback::onDestroy)
    }
}
