package app.widget

import android.content.Context
import android.widget.FrameLayout

/** Holds one host native view at the position the page gives it. */
class NativeViewContainer(context: Context) : FrameLayout(context)
