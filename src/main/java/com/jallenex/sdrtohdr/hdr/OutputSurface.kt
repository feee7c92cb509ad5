package com.jallenex.sdrtohdr.hdr

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

/**
 * Menyediakan Surface untuk output decoder MediaCodec
 * yang teksturnya dirender oleh HdrShaderRenderer.
 */
class OutputSurface(private val renderer: HdrShaderRenderer) : SurfaceTexture.OnFrameAvailableListener {

    private val handlerThread = HandlerThread("OutputSurfaceHandlerThread").apply { start() }
    private val handler = Handler(handlerThread.looper)

    private val surfaceTexture: SurfaceTexture
    private var frameAvailable = false
    private val frameSyncObject = Object()

    val surface: Surface

    init {
        // Inisialisasi renderer & teksturnya
        renderer.surfaceCreated()

        surfaceTexture = SurfaceTexture(renderer.getTextureId())
        surfaceTexture.setOnFrameAvailableListener(this, handler)

        surface = Surface(surfaceTexture)
    }

    override fun onFrameAvailable(st: SurfaceTexture) {
        synchronized(frameSyncObject) {
            frameAvailable = true
            frameSyncObject.notifyAll()
        }
    }

    /**
     * Menunggu hingga frame baru dari hasil dekode diekstrak ke tekstur OpenGL.
     */
    fun awaitNewImage() {
        synchronized(frameSyncObject) {
            while (!frameAvailable) {
                try {
                    frameSyncObject.wait(5000)
                    if (!frameAvailable) {
                        throw RuntimeException("Surface frame wait timed out")
                    }
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw RuntimeException(ie)
                }
            }
            frameAvailable = false
        }
        surfaceTexture.updateTexImage()
    }

    /**
     * Menjalankan shader render untuk frame yang ditunggu pada awaitNewImage().
     * @param rotation Rotasi input
     * @param outputOrientationHint Orientasi kanvas output
     */
    fun drawImage(rotation: Int = 0, outputOrientationHint: Int = 0) {
        renderer.drawFrame(surfaceTexture, rotation, outputOrientationHint)
    }

    /**
     * Sampel statistik luma frame yang baru dirender.
     */
    fun sampleFrameLumaStat(prevAvg: Double): DoviRpuGenerator.FrameLumaStat {
        return renderer.sampleFrameLumaStat(prevAvg)
    }

    fun release() {
        surface.release()
        surfaceTexture.release()
        handlerThread.quitSafely()
    }
}
