package capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread

/** Reads the microphone as 16-bit mono PCM at 44.1 kHz on its own thread and hands over each chunk. */
class FrameCapture {

    interface FrameListener {
        fun onFrame(bytes: ByteArray?, size: Int)
    }

    private var listener: FrameListener? = null

    @Volatile
    private var running = false

    fun setListener(listener: FrameListener) {
        this.listener = listener
    }

    fun start() {
        running = true
        thread(name = "frame-capture") {
            val size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            record.startRecording()
            val buffer = ByteArray(size)
            while (running) {
                val read = record.read(buffer, 0, size)
                if (read > 0) {
                    listener?.onFrame(buffer.copyOf(read), read)
                }
            }
            record.stop()
            record.release()
        }
    }

    fun stop() {
        running = false
    }
}
