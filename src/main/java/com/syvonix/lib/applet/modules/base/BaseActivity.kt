package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The SDK's base for its activities. FinAppBaseActivity, the applet process's activity, builds on
 * it.
 */
open class BaseActivity : AppCompatActivity()
