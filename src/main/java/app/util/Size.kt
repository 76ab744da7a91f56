/*
 * Immutable width and height pair with a readable toString.
 */
package app.util

class Size(val width: Int, val height: Int) {
    override fun toString(): String {
        return "Size(width=$width, height=$height)"
    }
}
