// Stand-in for the EasyPhotos capture screen (repackaged), which no registry serves. With no
// camera behind it, it captures a blank 640x480 frame into CameraConfig.storedDirPath: a JPEG, or
// for "VIDEO" an H.264 clip recorded through MediaRecorder from a surface (one second, or
// maxCount ms if shorter). Like the library it answers RESULT_OK with the paths under RESULT_PATHS.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.camera2.config.CameraConfig
import java.io.File

class EasyCameraActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = CameraConfig.getInstance(this)
        val time = System.currentTimeMillis()
        if (config.captureType == "VIDEO") {
            record(File(config.storedDirPath, "VID_$time.mp4"), minOf(config.maxCount, 1000).toLong())
        } else {
            val file = File(config.storedDirPath, "IMG_$time.jpg")
            file.outputStream().use {
                Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            finishWith(file)
        }
    }

    private fun record(file: File, millis: Long) {
        val recorder = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(WIDTH, HEIGHT)
            setVideoFrameRate(FPS)
            setOutputFile(file.path)
            prepare()
            start()
        }
        val handler = Handler(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        handler.post(object : Runnable {
            override fun run() {
                val surface = recorder.surface
                surface.unlockCanvasAndPost(surface.lockHardwareCanvas().apply { drawColor(Color.BLACK) })
                if (SystemClock.uptimeMillis() < end) {
                    handler.postDelayed(this, 1000L / FPS)
                } else {
                    recorder.stop()
                    recorder.release()
                    finishWith(file)
                }
            }
        })
    }

    private fun finishWith(file: File) {
        setResult(RESULT_OK, Intent().putStringArrayListExtra(RESULT_PATHS, arrayListOf(file.path)))
        finish()
    }

    companion object {
        const val RESULT_PATHS = "keyOfEasyPhotosResultPaths"
        private const val WIDTH = 640
        private const val HEIGHT = 480
        private const val FPS = 24
    }
}
