package com.syvonix.lib.applet.modules.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bridge.FinAppAIDLRouter
import app.ids.StringIds
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error

/**
 * The screen shown while a trial, temporary or development applet is being prepared. It names the
 * version type, then either starts the applet through FinAppAIDLRouter once its FinAppInfo has
 * arrived and closes, or shows why the applet could not be loaded. Later starts reach the same
 * screen (singleTop) through onNewIntent.
 */
class FinAppletTypeInfoActivity : AppCompatActivity() {

    private lateinit var typeView: TextView

    private lateinit var messageView: TextView

    private lateinit var closeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createContentView())
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun createContentView(): LinearLayout {
        val padding = (24 * resources.displayMetrics.density).toInt()
        typeView = TextView(this).apply {
            textSize = 18f
            gravity = Gravity.CENTER
        }
        messageView = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, padding / 2, 0, padding / 2)
        }
        closeButton = Button(this).apply {
            setText(StringIds.appletTypeInfoClose)
            visibility = View.GONE
            setOnClickListener { finish() }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
            addView(typeView, LinearLayout.LayoutParams(wrap, wrap))
            addView(messageView, LinearLayout.LayoutParams(wrap, wrap))
            addView(closeButton, LinearLayout.LayoutParams(wrap, wrap))
        }
    }

    @Suppress("DEPRECATION")
    private fun handleIntent(intent: Intent) {
        intent.getStringExtra(EXTRA_APP_TYPE)?.let { showType(it) }

        val error = intent.getParcelableExtra<Error>(EXTRA_ERROR)
        if (error != null) {
            typeView.text = error.title
            messageView.text = error.message
            closeButton.visibility = View.VISIBLE
            return
        }

        closeButton.visibility = View.GONE
        messageView.setText(StringIds.appletTypeInfoLoading)

        val info = intent.getStringExtra(EXTRA_APP_INFO)?.let {
            Gson().fromJson(it, FinAppInfo::class.java)
        } ?: return
        showType(info.appType)
        FinAppAIDLRouter.startApplet(
            this,
            info,
            intent.getBooleanExtra(EXTRA_IS_SINGLE_TASK, false),
            intent.getBooleanExtra(EXTRA_IS_SINGLE_PROCESS, false)
        )
        finish()
    }

    private fun showType(appType: String?) {
        typeView.text = when (appType) {
            "trial" -> getString(StringIds.appletTypeTrial)
            "temporary" -> getString(StringIds.appletTypeTemporary)
            "development" -> getString(StringIds.appletTypeDevelopment)
            else -> ""
        }
    }

    companion object {

        private const val EXTRA_APP_TYPE = "appType"
        private const val EXTRA_APP_INFO = "finAppInfo"
        private const val EXTRA_ERROR = "error"
        private const val EXTRA_IS_SINGLE_TASK = "isSingleTask"
        private const val EXTRA_IS_SINGLE_PROCESS = "isSingleProcess"

        private fun newIntent(context: Context): Intent {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        /**
         * Shows the screen for an applet of appType whose info is still being fetched.
         */
        fun start(context: Context, appType: String, isSingleTask: Boolean, isSingleProcess: Boolean) {
            context.startActivity(
                newIntent(context)
                    .putExtra(EXTRA_APP_TYPE, appType)
                    .putExtra(EXTRA_IS_SINGLE_TASK, isSingleTask)
                    .putExtra(EXTRA_IS_SINGLE_PROCESS, isSingleProcess)
            )
        }

        /**
         * Starts the applet described by info through FinAppAIDLRouter, from this screen.
         */
        fun start(context: Context, info: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean) {
            context.startActivity(
                newIntent(context)
                    .putExtra(EXTRA_APP_INFO, Gson().toJson(info))
                    .putExtra(EXTRA_IS_SINGLE_TASK, isSingleTask)
                    .putExtra(EXTRA_IS_SINGLE_PROCESS, isSingleProcess)
            )
        }

        /**
         * Shows why the applet could not be loaded.
         */
        fun start(context: Context, error: Error) {
            context.startActivity(newIntent(context).putExtra(EXTRA_ERROR, error))
        }
    }
}
