/*
 * Context extensions that create a short Toast from a string resource or text, show it, and return
 * it.
 */
package app.display

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.showToastRes(@StringRes msg: Int) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply { show() }

fun Context.showToastMessage(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
