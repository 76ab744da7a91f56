/*
 * Provides the shared base for the bottom picker dialogs. onCreate wraps the subclass layout in an
 * orientation-aware frame, sets the window animation, and only then calls initViews, so subclasses
 * can look up their views there. onStart stretches the window to full width and pins it to the
 * bottom. Both gaining focus and an orientation change reapply the landscape or portrait status
 * bar style.
 */
package app.picker

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import app.display.setFullScreenBySystemUiFlags
import app.display.setStatusBarTransparent
import app.ids.ThemeRes
import com.syvonix.lib.applet.widget.OrientationListenFrameLayout

/**
 * 底部弹出的dialog，随父容器方向的变化重新调整window的状态栏样式（横屏全屏，竖屏透明状态栏）。
 */
abstract class PickerDialog(context: Context) : Dialog(context, ThemeRes.pickerDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before initViews, because the subclasses' findViewById calls need the
        // content view to be set already.
        setupOrientationLayout()
        window?.setWindowAnimations(ThemeRes.pickerDialogAnimation)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    abstract fun getLayoutId(): Int
    abstract fun initViews()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // This reads the current configuration, while the frame listener below reacts to
            // changes. Both paths apply the same two styles.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window?.setFullScreenBySystemUiFlags(null, -1)
            } else {
                window?.setStatusBarTransparent(null, -1)
            }
        }
    }

    private fun setupOrientationLayout() {
        val contentView = LayoutInflater.from(context).inflate(getLayoutId(), null)
        // 设置OrientationListenFrameLayout只是想感知方向变化去动态调整WindowInsets
        val rootView = OrientationListenFrameLayout(context)
        rootView.setOnOrientationChangedListener { orientation ->
            if (orientation == 2) {// 横屏
                window?.setFullScreenBySystemUiFlags(null, -1)
            } else {// 竖屏
                window?.setStatusBarTransparent(null, -1)
            }
        }
        // The content keeps a wrap-content height, so the WRAP_CONTENT window layout set in
        // onStart sizes the dialog to fit it.
        rootView.addView(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        setContentView(rootView)
    }

}
