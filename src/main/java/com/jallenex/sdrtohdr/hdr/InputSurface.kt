/*
 * Builds an EGL display, an OpenGL ES 2 context and a window surface over the given encoder
 * Surface as soon as the object is created. Callers call makeCurrent before drawing, stamp each
 * frame with setPresentationTime, then call swapBuffers to pass the frame on. release tears down
 * the EGL objects and puts the fields back to their empty values.
 */
package com.jallenex.sdrtohdr.hdr

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * Mengelola antarmuka antara Surface input encoder (MediaCodec)
 * dan konteks OpenGL ES-nya sendiri.
 */
class InputSurface(private val surface: Surface) {

    /**
     * These fields start as the EGL "no" values, and release restores them, so calling release
     * again skips the EGL teardown calls.
     */
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    init {
        eglSetup()
    }

    private fun eglSetup() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("unable to get EGL14 display")
        }
        val version = IntArray(2)
        // The major and minor versions are written into the two slots of one array, and are not
        // read afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }

        val attribList = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1, // Penting agar bisa merender di Surface encoder
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // At most one matching config is requested, and the return value is ignored, so success is
        // judged by numConfigs and the filled slot below.
        EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.size, numConfigs, 0)

        if (numConfigs[0] <= 0 || configs[0] == null) {
            throw RuntimeException("unable to find suitable EGL config")
        }

        // Buat konteks EGL-nya sendiri (tanpa berbagi dengan konteks lain)
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        // Create failures are read back through eglGetError, and checkEglError throws with the
        // error code in hex.
        checkEglError("eglCreateContext")

        // Buat jembatan EGL ke Surface encoder-nya
        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0)
        checkEglError("eglCreateWindowSurface")
    }

    /**
     * Pindahkan konteks eksekusi ke konteks EGL encoder ini.
     */
    fun makeCurrent() {
        // The same surface is bound for both drawing and reading, and a failed bind throws instead
        // of returning.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * Teruskan permintaan swap buffer ke MediaCodec encoder.
     */
    fun swapBuffers(): Boolean {
        // A failed swap is returned as false rather than thrown, so the caller decides how to
        // react.
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * Set stempel waktu presentasi dalam nanodetik.
     */
    fun setPresentationTime(nsecs: Long) {
        // The timestamp applies to the frame submitted by the next swapBuffers, so call this
        // before swapping.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    }

    fun release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            // Frees the calling thread's EGL state, including its current context, before the
            // display is terminated.
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        // The Surface passed to the constructor is released here in every case, so callers must
        // not use it afterwards.
        surface.release()
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
        }
    }
}
