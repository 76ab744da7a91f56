/*
 * Encodes mono PCM chunks with two-byte samples into AAC-LC at 44.1 kHz and 64 kbit/s, registering
 * its output as the audio track of AvEncoderManager.
 */
package app.encode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class AudioEncoder(avManager: AvEncoderManager) :
    AbsMediaEncoder<AudioEncoder.PcmChunk>(avManager, "video-encoder") {

    private var presentationUs: Long = 0

    private val sampleRate = 44100
    private val channelCount = 1
    private val bitRate = 64000

    /**
     * size is how many leading bytes of the array are valid; the init check keeps it within the
     * array.
     */
    class PcmChunk(val size: Int, val bytes: ByteArray) {

        init {
            require(size <= bytes.size) { "size can not be larger than bytes.size" }
        }
    }

    /**
     * A chunk whose valid size is smaller than its array is treated as end of stream.
     */
    override fun isEndOfStream(data: PcmChunk): Boolean {
        return data.bytes.size > data.size
    }

    override fun getPresentationTimeUs(data: PcmChunk): Long {
        // Time advances by each chunk's duration, bytes / (44100 × 1 × 2) seconds, before it is
        // returned. So a first 4096-byte chunk gets 46,439 µs, not 0.
        presentationUs += (data.size * 1.0 / (sampleRate * channelCount * 2) * 1000000).toLong()
        return presentationUs
    }

    override fun toInputBytes(data: PcmChunk): ByteArray {
        // Only the valid prefix is copied; a full chunk is passed through without copying.
        return if (data.bytes.size != data.size) {
            ByteArray(data.size).also {
                System.arraycopy(data.bytes, 0, it, 0, data.size)
            }
        } else {
            data.bytes
        }
    }

    override fun onStop() {
        super.onStop()
        // Reset so a restarted encoder counts from zero again.
        presentationUs = 0
    }

    override fun createTrack(
        avManager: AvEncoderManager,
        outputFormat: MediaFormat
    ): AvEncoderManager.MuxerTrack {
        return avManager.addAudioTrack(outputFormat)!!
    }

    override fun createCodec(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    }

    override fun createFormat(): MediaFormat = MediaFormat
        .createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            sampleRate, channelCount
        )
        .apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            )
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
        }

}
