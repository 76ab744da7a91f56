/*
 * Reports whether the format is exactly "png"; case matters, so "PNG" gives false.
 */
package app.drawing

class IsPngCheck(private val format: String) : () -> Boolean {
    override fun invoke(): Boolean {
        return format == "png"
    }
}
