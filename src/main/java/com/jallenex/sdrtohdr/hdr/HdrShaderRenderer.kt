package com.jallenex.sdrtohdr.hdr

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs

/**
 * Merender tekstur OES hasil dekode (SDR BT.709) menjadi HDR BT.2020,
 * dikodekan HLG atau PQ (ST 2084) sesuai mode.
 */
class HdrShaderRenderer(private val usePq: Boolean) {

    companion object {
        private const val SAMPLE_SIZE = 64

        private const val VERTEX_SHADER = """
            uniform mat4 uMvpMatrix;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMvpMatrix * aPosition;
                vTextureCoord = (uTexMatrix * aTextureCoord).xy;
            }
        """

        // SDR putih referensi: 203 nit untuk PQ, sinyal 75% (cahaya adegan 0.265) untuk HLG (BT.2408).
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision highp float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            uniform int uPq;
            void main() {
                vec3 v = texture2D(sTexture, vTextureCoord).rgb;
                vec3 lin = mix(v / 4.5, pow((v + 0.099) / 1.099, vec3(1.0 / 0.45)), step(0.081, v));
                lin = clamp(lin * mat3(0.6274, 0.3293, 0.0433,
                                       0.0691, 0.9195, 0.0114,
                                       0.0164, 0.0880, 0.8956), 0.0, 1.0);
                vec3 e;
                if (uPq == 1) {
                    vec3 y = pow(lin * 0.0203, vec3(0.1593017578125));
                    e = pow((0.8359375 + 18.8515625 * y) / (1.0 + 18.7578125 * y), vec3(78.84375));
                } else {
                    vec3 s = lin * 0.265;
                    e = mix(sqrt(3.0 * s), 0.17883277 * log(max(12.0 * s - 0.28466892, 1e-6)) + 0.55991073,
                            step(1.0 / 12.0, s));
                }
                gl_FragColor = vec4(e, 1.0);
            }
        """

        private val VERTICES = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )
    }

    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(VERTICES.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(VERTICES).position(0) }
    private val texMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    private var program = 0
    private var textureId = 0
    private var sampleFramebuffer = 0

    fun surfaceCreated() {
        program = createProgram()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("surfaceCreated")
    }

    fun getTextureId(): Int = textureId

    /**
     * @param rotation Rotasi input (derajat)
     * @param outputOrientationHint Orientasi yang ditulis muxer; sisa rotasinya diputar di sini
     */
    fun drawFrame(surfaceTexture: SurfaceTexture, rotation: Int, outputOrientationHint: Int) {
        surfaceTexture.getTransformMatrix(texMatrix)
        Matrix.setRotateM(mvpMatrix, 0, (rotation - outputOrientationHint).toFloat(), 0f, 0f, 1f)
        draw()
    }

    private fun draw() {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvpMatrix"), 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPq"), if (usePq) 1 else 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(position)
        vertexBuffer.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        checkGlError("drawFrame")
    }

    /**
     * Merender ulang frame terakhir ke framebuffer kecil, membacanya dengan glReadPixels, dan
     * mengembalikan statistik luma dalam kode 10-bit limited range.
     */
    fun sampleFrameLumaStat(prevAvg: Double): DoviRpuGenerator.FrameLumaStat {
        val viewport = IntArray(4)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        if (sampleFramebuffer == 0) {
            val ids = IntArray(2)
            GLES20.glGenFramebuffers(1, ids, 0)
            GLES20.glGenTextures(1, ids, 1)
            sampleFramebuffer = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SAMPLE_SIZE, SAMPLE_SIZE, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sampleFramebuffer)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, ids[1], 0)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sampleFramebuffer)
        GLES20.glViewport(0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
        draw()
        val pixels = ByteBuffer.allocateDirect(SAMPLE_SIZE * SAMPLE_SIZE * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, SAMPLE_SIZE, SAMPLE_SIZE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        checkGlError("sampleFrameLumaStat")

        val codes = DoubleArray(SAMPLE_SIZE * SAMPLE_SIZE) { i ->
            val r = (pixels.get(i * 4).toInt() and 0xFF) / 255.0
            val g = (pixels.get(i * 4 + 1).toInt() and 0xFF) / 255.0
            val b = (pixels.get(i * 4 + 2).toInt() and 0xFF) / 255.0
            64.0 + 876.0 * (0.2627 * r + 0.6780 * g + 0.0593 * b)
        }
        codes.sort()
        val avg = codes.average()
        return DoviRpuGenerator.FrameLumaStat(
            ymin = codes.first(),
            ylow = codes[codes.size / 10],
            yavg = avg,
            yhigh = codes[codes.size * 9 / 10],
            ymax = codes.last(),
            ydif = abs(avg - prevAvg),
        )
    }

    private fun createProgram(): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(p, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            throw RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(p))
        }
        return p
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source.trimIndent())
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            throw RuntimeException("Could not compile shader $type: " + GLES20.glGetShaderInfoLog(shader))
        }
        return shader
    }

    private fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("$op: glError $error")
        }
    }
}
