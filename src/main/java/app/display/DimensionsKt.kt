/*
 * Converts between dp, sp and pixels with a Context's display metrics. View overloads delegate to
 * their context.
 */
package app.display

import android.content.Context
import android.view.View

/**
 * Conversions to pixels truncate toward zero.
 */
fun Context.dip(dip: Float): Int = (dip * this.resources.displayMetrics.density).toInt()

fun Context.dip(dip: Int): Int = (dip * this.resources.displayMetrics.density).toInt()

fun View.dip(dip: Float): Int = this.context.dip(dip)

fun View.dip(dip: Int): Int = this.context.dip(dip)

fun Context.px2dip(px: Int): Float = px / this.resources.displayMetrics.density

fun View.px2sp(px: Int): Float = this.context.px2sp(px)

fun Context.px2sp(px: Int): Float = px.toFloat() / resources.displayMetrics.scaledDensity
