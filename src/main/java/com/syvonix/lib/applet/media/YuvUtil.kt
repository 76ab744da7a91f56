package com.syvonix.lib.applet.media

/**
 * YUV 4:2:0 frame conversions used by the recording transforms. I420 is the Y plane followed by
 * the U and V planes; NV21 and NV12 follow Y with one interleaved plane (VU and UV).
 */
object YuvUtil {

    fun yuvI420ToNV21(src: ByteArray, width: Int, height: Int, dst: ByteArray) {
        val ySize = width * height
        val cSize = ySize / 4
        System.arraycopy(src, 0, dst, 0, ySize)
        for (i in 0 until cSize) {
            dst[ySize + 2 * i] = src[ySize + cSize + i]
            dst[ySize + 2 * i + 1] = src[ySize + i]
        }
    }

    fun yuvNV12ToI420(src: ByteArray, width: Int, height: Int, dst: ByteArray) {
        val ySize = width * height
        val cSize = ySize / 4
        System.arraycopy(src, 0, dst, 0, ySize)
        for (i in 0 until cSize) {
            dst[ySize + i] = src[ySize + 2 * i]
            dst[ySize + cSize + i] = src[ySize + 2 * i + 1]
        }
    }

    fun yuvMirrorI420LeftRight(src: ByteArray, width: Int, height: Int, dst: ByteArray) {
        forEachPlane(width, height, width, height) { off, w, h, dOff, _, _ ->
            for (y in 0 until h) for (x in 0 until w) {
                dst[dOff + y * w + x] = src[off + y * w + w - 1 - x]
            }
        }
    }

    /** Rotates clockwise by [degrees], a multiple of 90 (negative turns anticlockwise). */
    fun yuvRotateI420(src: ByteArray, width: Int, height: Int, dst: ByteArray, degrees: Int) {
        val turn = ((degrees / 90) % 4 + 4) % 4
        val swap = turn % 2 == 1
        forEachPlane(width, height, if (swap) height else width, if (swap) width else height) { off, w, h, dOff, dw, _ ->
            for (y in 0 until h) for (x in 0 until w) {
                val d = when (turn) {
                    1 -> x * dw + (h - 1 - y)
                    2 -> (h - 1 - y) * dw + (w - 1 - x)
                    3 -> (w - 1 - x) * dw + y
                    else -> y * dw + x
                }
                dst[dOff + d] = src[off + y * w + x]
            }
        }
    }

    /** Copies the [dstWidth]x[dstHeight] area at ([left], [top]); both offsets should be even. */
    fun yuvCropI420(
        src: ByteArray, width: Int, height: Int, dst: ByteArray,
        dstWidth: Int, dstHeight: Int, left: Int, top: Int
    ) {
        forEachPlane(width, height, dstWidth, dstHeight) { off, w, _, dOff, dw, dh ->
            val l = if (w == width) left else left / 2
            val t = if (w == width) top else top / 2
            for (y in 0 until dh) {
                System.arraycopy(src, off + (t + y) * w + l, dst, dOff + y * dw, dw)
            }
        }
    }

    /** Scales to [dstWidth]x[dstHeight]; [filterMode] 0 picks the nearest pixel, others blend bilinearly. */
    fun yuvScaleI420(
        src: ByteArray, width: Int, height: Int, dst: ByteArray,
        dstWidth: Int, dstHeight: Int, filterMode: Int
    ) {
        forEachPlane(width, height, dstWidth, dstHeight) { off, w, h, dOff, dw, dh ->
            val sx = w.toFloat() / dw
            val sy = h.toFloat() / dh
            for (y in 0 until dh) for (x in 0 until dw) {
                val fx = ((x + 0.5f) * sx - 0.5f).coerceIn(0f, (w - 1).toFloat())
                val fy = ((y + 0.5f) * sy - 0.5f).coerceIn(0f, (h - 1).toFloat())
                dst[dOff + y * dw + x] = if (filterMode == 0) {
                    src[off + (y * sy).toInt().coerceAtMost(h - 1) * w + (x * sx).toInt().coerceAtMost(w - 1)]
                } else {
                    val x0 = fx.toInt()
                    val y0 = fy.toInt()
                    val x1 = (x0 + 1).coerceAtMost(w - 1)
                    val y1 = (y0 + 1).coerceAtMost(h - 1)
                    val ax = fx - x0
                    val ay = fy - y0
                    fun p(px: Int, py: Int) = src[off + py * w + px].toInt() and 0xFF
                    val top = p(x0, y0) * (1 - ax) + p(x1, y0) * ax
                    val bottom = p(x0, y1) * (1 - ax) + p(x1, y1) * ax
                    (top * (1 - ay) + bottom * ay + 0.5f).toInt().toByte()
                }
            }
        }
    }

    /**
     * Runs [block] for the Y, U and V planes with (source offset, width, height, destination
     * offset, destination width, destination height).
     */
    private inline fun forEachPlane(
        width: Int, height: Int, dstWidth: Int, dstHeight: Int,
        block: (Int, Int, Int, Int, Int, Int) -> Unit
    ) {
        val ySize = width * height
        val dySize = dstWidth * dstHeight
        val cw = width / 2
        val ch = height / 2
        val dcw = dstWidth / 2
        val dch = dstHeight / 2
        block(0, width, height, 0, dstWidth, dstHeight)
        block(ySize, cw, ch, dySize, dcw, dch)
        block(ySize + cw * ch, cw, ch, dySize + dcw * dch, dcw, dch)
    }
}
