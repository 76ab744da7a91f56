/*
 * Encodes NV21 camera frames to H.264 (AVC) at the given size. Each frame is converted to NV12 and
 * stamped with wall-clock time since the first frame. Its output becomes the video track; if the
 * semi-planar format cannot be configured, the base class retries with the planar fallback.
 */
package app.encode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class VideoEncoder(
    avManager: AvEncoderManager,
    private val width: Int,
    private val height: Int
) : AbsMediaEncoder<ByteArray>(avManager, "video-encoder") {

    private var ptsBaseUs: Long = 0

    /**
     * Video never queues an end-of-stream buffer; ending the stream relies on onStop.
     */
    override fun isEndOfStream(data: ByteArray): Boolean {
        return false
    }

    override fun getPresentationTimeUs(data: ByteArray): Long {
        // The first call fixes the base at the current time. The first frame gets 0, and later
        // frames get their elapsed microseconds at millisecond resolution.
        ptsBaseUs = ptsBaseUs.let {
            if (it == 0L) nowMicros() else it
        }
        return nowMicros() - ptsBaseUs
    }

    override fun toInputBytes(data: ByteArray): ByteArray {
        return nv21ToNv12(data)
    }

    /**
     * NV21 stores chroma as V,U pairs after the width × height luma plane; swapping each pair
     * gives the U,V order of NV12. For a 4×2 frame, i starts at 8 and swaps bytes 8–9 and 10–11. A
     * trailing odd byte is left as copied.
     */
    private fun nv21ToNv12(nv21: ByteArray): ByteArray {
        val out = nv21.copyOf()
        var i = width * height
        while (i + 1 < out.size) {
            out[i] = nv21[i + 1]
            out[i + 1] = nv21[i]
            i += 2
        }
        return out
    }

    override fun onStop() {
        super.onStop()
        ptsBaseUs = 0
    }

    override fun createTrack(
        avManager: AvEncoderManager,
        outputFormat: MediaFormat
    ): AvEncoderManager.MuxerTrack {
        return avManager.addVideoTrack(outputFormat)!!
    }

    override fun createCodec(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    }

    override fun createFormat(): MediaFormat = MediaFormat
        .createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            width, height
        )
        .apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            )
            // The bit rate is six bits per pixel per second; 1280×720 gives 5,529,600.
            setInteger(MediaFormat.KEY_BIT_RATE,width  * height * 6)
            setInteger(MediaFormat.KEY_FRAME_RATE, 24)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        }

    override fun createFallbackFormat(): MediaFormat = MediaFormat
        .createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            width, height
        )
        .apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            )
            setInteger(MediaFormat.KEY_BIT_RATE, width  * height * 6)
            setInteger(MediaFormat.KEY_FRAME_RATE, 24)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)
        }

}
