/*
 * Small numeric helpers: fallbacks for NaN and null, dp and pixel conversion through the dip and
 * density extensions on Context, and a prefix test on decimal text.
 */
package app.display

import android.content.Context

infix fun Double.or(otherwise: Number): Double {
    return if (toDouble().isNaN()) {
        otherwise.toDouble()
    } else {
        toDouble()
    }
}

fun Number.dp2pixels(context: Context): Int {
    return context.dip(toFloat())
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T: Number> T?.orZero(): T {
    // T is reified, so the zero literal matches the requested type; for example, a null Double?
    // gives 0.0, and Int falls through to the else branch.
    return this.orElse(when (T::class) {
        Double::class -> 0.0
        Float::class -> 0f
        Long::class -> 0L
        Short::class -> 0.toShort()
        Byte::class -> 0.toByte()
        else -> 0
    } as T)
}

fun <T: Number> T?.orElse(number: T): T {
    return this ?: number
}

fun Int?.isLessThan(v: Int): Boolean {
    return this == null || this < v
}

fun Number.pixels2dp(context: Context): Float {
    return toFloat() / context.density
}

operator fun <T: Number> T?.contains(number: T): Boolean {
    // Compares decimal text, so `12 in 123` is true; a null receiver is compared as the text
    // "null".
    return this.toString().startsWith(number.toString())
}
