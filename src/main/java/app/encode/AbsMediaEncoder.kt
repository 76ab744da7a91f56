/*
 * Drives one MediaCodec encoder for items of type D and feeds its output into a muxer track.
 * Subclasses supply the format, codec, track, per-item bytes, timestamp and end-of-stream test.
 * encode, on the worker thread, copies each item into an input buffer. A separate output thread
 * drains encoded buffers and writes them through the track that AvEncoderManager hands out. The
 * codec, track and timestamp offset are shared by both threads, so onStart must configure and
 * start the codec before that thread runs, and onStop ends the thread before releasing the codec.
 */
package app.encode

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock

abstract class AbsMediaEncoder<D>(private val avManager: AvEncoderManager, name: String) :
    WorkerThread<D>(name) {

    private var codec: MediaCodec? = null
    private var muxerTrack: AvEncoderManager.MuxerTrack? = null
    private var outputThread: Thread? = null

    /**
     * Set by onStop on the worker thread and read by the output thread, hence volatile; once true,
     * both the outer and inner drain loops exit.
     */
    @Volatile
    private var stopped = false

    /**
     * Presentation time of the first written sample, subtracted from every later one so the track
     * starts near zero; cleared in onStop.
     */
    private var ptsOffset = 0L

    abstract fun isEndOfStream(data: D): Boolean

    abstract fun getPresentationTimeUs(data: D): Long

    abstract fun toInputBytes(data: D): ByteArray

    override fun encode(o: D) {
        codec?.let { codec ->
            val bytes = toInputBytes(o)
            // A timeout of 0 means no waiting: if no input buffer is free, the item is dropped
            // rather than retried.
            val inputBufferIndex = codec.dequeueInputBuffer(0)
            if (inputBufferIndex >= 0) {
                codec.getInputBuffer(inputBufferIndex)?.run {
                    clear()
                    put(bytes)
                    val presentationTimeUs = getPresentationTimeUs(o)
                    // An end-of-stream item is queued with length 0, so the bytes just copied in
                    // are not encoded.
                    if (isEndOfStream(o)) {
                        codec.queueInputBuffer(
                            inputBufferIndex, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        )
                    } else {
                        codec.queueInputBuffer(
                            inputBufferIndex, 0, bytes.size, presentationTimeUs,
                            0
                        )
                    }
                }
            }
        }
    }

    abstract fun createFormat(): MediaFormat

    abstract fun createCodec(): MediaCodec

    abstract fun createTrack(
        avManager: AvEncoderManager,
        outputFormat: MediaFormat
    ): AvEncoderManager.MuxerTrack

    open fun createFallbackFormat(): MediaFormat? = null

    override fun onStart() {
        val format = createFormat()
        var firstCodec: MediaCodec? = null
        // If configuring with the primary format throws, the first codec is released and a new one
        // is configured with createFallbackFormat. A null fallback makes check throw
        // IllegalStateException out of onStart.
        codec = try {
            createCodec().also { firstCodec = it }.apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) }
        } catch (e: Throwable) {
            firstCodec?.release()
            createCodec().apply {
                val sparseFormat = createFallbackFormat()
                check(sparseFormat != null) { "No media format created by onCreateMediaFormat nor onCreateSpareMediaFormat" }
                configure(sparseFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
        }
        codec!!.start()
        startOutputThread()
    }

    override fun onStop() {
        stopped = true
        // Joining before release keeps the output thread from calling into a released codec.
        outputThread?.join()
        outputThread = null
        codec?.run {
            flush()
            stop()
            release()
        }
        codec = null
        muxerTrack = null
        ptsOffset = 0L
    }

    private fun startOutputThread() {
        outputThread = Thread {
            val info = MediaCodec.BufferInfo()
            while (!stopped) {
                var outputBufferIndex = try {
                    codec!!.dequeueOutputBuffer(info, 0)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // A failing dequeue is logged and retried at once, with no sleep in between.
                    continue
                }
                when (outputBufferIndex) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // Only the first format change creates a track.
                        if (muxerTrack == null) {
                            muxerTrack = createTrack(avManager, codec!!.outputFormat)
                        }
                    }

                    MediaCodec.INFO_TRY_AGAIN_LATER,
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        // do nothing
                    }

                    else -> while (outputBufferIndex >= 0 && !stopped) {
                        // Until AvEncoderManager has both tracks and has started the muxer, the
                        // buffer is held and rechecked every 10 ms instead of being written.
                        if (!avManager.isRecording) {
                            SystemClock.sleep(10)
                            continue
                        }
                        // Codec config buffers get size 0, so their bytes are not written as
                        // sample payload.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            info.size = 0
                        }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            break
                        }
                        val data = codec!!.outputBuffers[outputBufferIndex].also {
                            it.position(info.offset)
                            it.limit(info.offset + info.size)
                        }
                        // Example: a first sample at 5,000,000 µs sets the offset and is written
                        // at 0; one at 5,033,000 µs is then written at 33,000.
                        if (ptsOffset == 0L) {
                            ptsOffset = info.presentationTimeUs
                        }
                        info.presentationTimeUs -= ptsOffset
                        // After a write, the next output buffer is dequeued at once, so this loop
                        // drains every ready buffer. On failure the buffer is released and the
                        // index made negative, which returns control to the outer loop.
                        kotlin.runCatching {
                            muxerTrack!!.writeSample(data, info)
                            codec!!.releaseOutputBuffer(outputBufferIndex, false)
                            outputBufferIndex = codec!!.dequeueOutputBuffer(info, 0)
                        }.onFailure {
                            it.printStackTrace()
                            kotlin.runCatching { codec!!.releaseOutputBuffer(outputBufferIndex, false) }
                            outputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER
                        }
                    }
                }
            }
        }.apply {
            name = "${this@AbsMediaEncoder.name}-data-waiter"
            start()
        }
    }
}
