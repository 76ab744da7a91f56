package app.path

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

/**
 * A Path that keeps its current point, for the HTML canvas calls Path lacks: [svgArcTo] and a
 * one-argument [addRect].
 */
class PathWrapper : Path() {
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f

    private fun last(x: Float, y: Float) {
        lastX = x
        lastY = y
    }

    override fun reset() {
        super.reset()
        last(0f, 0f)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        last(x, y)
        startX = x
        startY = y
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        last(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        last(x2, y2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        last(x3, y3)
    }

    // Every RectF form of arcTo ends here.
    override fun arcTo(
        left: Float, top: Float, right: Float, bottom: Float,
        startAngle: Float, sweepAngle: Float, forceMoveTo: Boolean
    ) {
        super.arcTo(left, top, right, bottom, startAngle, sweepAngle, forceMoveTo)
        val end = Math.toRadians((startAngle + sweepAngle).toDouble())
        last(((left + right) / 2 + (right - left) / 2 * cos(end)).toFloat(), ((top + bottom) / 2 + (bottom - top) / 2 * sin(end)).toFloat())
    }

    override fun close() {
        super.close()
        last(startX, startY)
    }

    fun addRect(rect: RectF) = addRect(rect, Direction.CW)

    /**
     * HTML arcTo: a line from the current point towards (x1, y1), then an arc of radius r tangent
     * to both lines (x1, y1)-current point and (x1, y1)-(x2, y2).
     */
    fun svgArcTo(x1: Float, y1: Float, x2: Float, y2: Float, r: Float) {
        val ax = lastX - x1
        val ay = lastY - y1
        val bx = x2 - x1
        val by = y2 - y1
        val la = hypot(ax, ay)
        val lb = hypot(bx, by)
        val half = (atan2(ax * by - ay * bx, ax * bx + ay * by) / 2).let { abs(it) }
        if (r <= 0f || la == 0f || lb == 0f || half < 1e-6 || PI / 2 - half < 1e-6) {
            lineTo(x1, y1)
            return
        }
        val dist = r / tan(half)
        val cx = x1 + (ax / la + bx / lb) / hypot(ax / la + bx / lb, ay / la + by / lb) * (r / sin(half))
        val cy = y1 + (ay / la + by / lb) / hypot(ax / la + bx / lb, ay / la + by / lb) * (r / sin(half))
        val start = atan2(y1 + ay / la * dist - cy, x1 + ax / la * dist - cx)
        val end = atan2(y1 + by / lb * dist - cy, x1 + bx / lb * dist - cx)
        var sweep = end - start
        if (sweep > PI) sweep -= (2 * PI).toFloat()
        if (sweep < -PI) sweep += (2 * PI).toFloat()
        arcTo(RectF(cx - r, cy - r, cx + r, cy + r), Math.toDegrees(start.toDouble()).toFloat(), Math.toDegrees(sweep.toDouble()).toFloat())
    }
}
