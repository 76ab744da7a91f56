package app.display

import android.content.Context

/**
 * The number helpers of NumberUtils.kt, called through their file's name.
 */
object NumberUtils {

    fun dp2pixels(dp: Number, context: Context): Int = dp.dp2pixels(context)

    inline fun <reified T : Number> orZero(number: T?): T = number.orZero()

    fun <T : Number> orElse(number: T?, otherwise: T): T = number.orElse(otherwise)

    fun isLessThan(number: Int?, v: Int): Boolean = number.isLessThan(v)

    fun or(number: Double, otherwise: Number): Double = number or otherwise
}
