/*
 * Coordinates one recording: an MPEG-4 MediaMuxer, an AudioEncoder fed by FrameCapture, and a
 * VideoEncoder fed with camera frames through frameListener. Each encoder adds its track once its
 * codec reports an output format. The muxer starts only when both tracks exist; that also sets
 * isRecording, which lets the encoders' output threads begin writing. stop tears the pipeline down
 * asynchronously and finishes the file once the second encoder has stopped.
 */
package app.encode

import android.content.Context
import android.graphics.ImageFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import camera.Camera2
import capture.FrameCapture
import app.transform.RawImage
import app.transform.TransformPipeline
import java.nio.ByteBuffer

class AvEncoderManager(context: Context) {

    /**
     * Set only when the muxer starts; encoder output threads poll it, hence volatile.
     */
    @Volatile
    var isRecording = false
        private set

    private var capture: FrameCapture? = null
    private var audioEncoder: AudioEncoder? = null
    private var videoEncoder: VideoEncoder? = null
    private var muxer: MediaMuxer? = null
    private var audioTrack: MuxerTrack? = null
    private var videoTrack: MuxerTrack? = null
    private var outputPath: String? = null

    /**
     * Stays -1 until the track is added; both indexes must be set before the muxer starts.
     */
    @Volatile
    private var videoTrackIndex = -1

    @Volatile
    private var audioTrackIndex = -1

    /**
     * Frames reach the video encoder only while one exists; otherwise they are dropped.
     */
    val frameListener: FrameSink = object : FrameSink() {
        override fun onFrame(yuvFrame: RawImage) {
            videoEncoder?.enqueue(yuvFrame.data)
        }
    }

    private val audioDataListener = object : FrameCapture.FrameListener {
        override fun onFrame(bytes: ByteArray?, size: Int) {
            if (bytes != null) {
                audioEncoder?.enqueue(AudioEncoder.PcmChunk(size, bytes))
            }
        }
    }

    private fun hasMuxer() = muxer != null
    private fun hasBothTracks() = audioTrackIndex >= 0 && videoTrackIndex >= 0

    private fun startMuxerIfReady() {
        if (hasBothTracks()) {
            muxer!!.start()
            isRecording = true
        }
    }

    /**
     * Called from the audio encoder's output thread. It returns null when no muxer exists, and the
     * encoder's createTrack then throws on !!.
     */
    fun addAudioTrack(audioFormat: MediaFormat): MuxerTrack? {
        if (!hasMuxer()) return null
        audioTrackIndex = muxer!!.addTrack(audioFormat)
        startMuxerIfReady()
        audioTrack = MuxerTrack(muxer!!, audioTrackIndex)
        return audioTrack
    }

    fun addVideoTrack(videoFormat: MediaFormat): MuxerTrack? {
        if (!hasMuxer()) return null
        videoTrackIndex = muxer!!.addTrack(videoFormat)
        startMuxerIfReady()
        videoTrack = MuxerTrack(muxer!!, videoTrackIndex)
        return videoTrack
    }

    fun start(output: String, width: Int, height: Int) {
        outputPath = output
        muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Items enqueued before an encoder's looper exists are silently dropped by
        // WorkerThread.enqueue.
        AudioEncoder(this).also { audioEncoder = it }.startThread()
        VideoEncoder(this, width, height).also { videoEncoder = it }.startThread()
        FrameCapture().apply {
            setListener(audioDataListener)
        }.also { capture = it }.start()
    }

    fun stop(onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        // Finalizes the output file once both encoders have stopped
        fun finishMuxer() {
            // The muxer is captured locally. The finally block releases it and clears the shared
            // state whether or not stop succeeded, and onSuccess receives the path saved by start.
            val currentMuxer = muxer
            if (currentMuxer != null) {
                try {
                    currentMuxer.stop()
                    onSuccess(outputPath!!)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    onError(e)
                } finally {
                    currentMuxer.release()
                    muxer = null
                    isRecording = false
                    outputPath = null
                }
            }
        }

        // Reports an error when neither recording nor capturing, for example on a second stop
        // call.
        if (!isRecording && capture == null) {
            onError(IllegalStateException("Not recording"))
            return
        }

        audioTrack = null
        videoTrack = null
        capture?.stop()
        capture = null
        // Each encoder stops on its own thread. Whichever callback runs second sees the other
        // field already null and finishes the muxer.
        videoEncoder?.stopAsync {
            videoEncoder = null
            if (audioEncoder == null) finishMuxer()
        }
        audioEncoder?.stopAsync {
            audioEncoder = null
            if (videoEncoder == null) finishMuxer()
        }
        // Cleared at once, so output threads stop writing new samples even before the encoders
        // finish.
        isRecording = false
    }

    abstract class FrameSink : Camera2.FrameCallback {

        private var frameFilter: TransformPipeline? = null

        abstract fun onFrame(yuvFrame: RawImage)

        /**
         * Runs the frame through the filter when one is set and wraps the result as NV21;
         * otherwise it wraps the camera buffer as it is.
         */
        override fun onFrame(nv21Frame: ByteArray, frameSize: Camera2.Size) {
            val frame = frameFilter?.run {
                transformFrame(nv21Frame, frameSize.width, frameSize.height)
                    .let { RawImage(it.bytes, it.width, it.height, ImageFormat.NV21) }
            } ?: RawImage(nv21Frame, frameSize.width, frameSize.height, ImageFormat.NV21)
            onFrame(frame)
        }

        fun setFilter(filter: TransformPipeline) {
            this.frameFilter = filter
        }
    }

    /**
     * Binds a muxer to one track index, so an encoder can write samples without knowing the index.
     */
    class MuxerTrack(private var muxer: MediaMuxer, private val trackIndex: Int) {

        fun writeSample(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer.writeSampleData(this@MuxerTrack.trackIndex, data, bufferInfo)
        }
    }

}
