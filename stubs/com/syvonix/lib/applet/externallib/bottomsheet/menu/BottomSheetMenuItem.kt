// Stand-in for the unserved bottom-sheet library: a plain menu item for BottomSheet's list.
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.view.menu.ActionMenuItem

/** A menu item with an id, a title and an optional icon. */
class BottomSheetMenuItem(context: Context, id: Int, title: CharSequence, icon: Drawable?) :
    ActionMenuItem(context, 0, id, 0, 0, title) {
    init {
        setIcon(icon)
    }
}
