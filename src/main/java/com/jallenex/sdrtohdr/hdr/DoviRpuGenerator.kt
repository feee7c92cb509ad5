/*
 * Turns per-frame 10-bit luma statistics into PQ-domain brightness values and packs them, with
 * fixed mapping and colour data, into one Dolby Vision RPU NAL unit per call. frameStatsToDoviMeta
 * produces per-frame L1FrameMeta values and clip-wide MaxCLL/MaxFALL, which a caller feeds to
 * buildDoviRpuNal frame by frame. buildDoviRpuNal writes every field through BitWriter, appends a
 * CRC-32/MPEG-2, applies emulation prevention and adds a fixed header and trailing byte. The HLG
 * luma mapping table is computed once, when the object initializes, from the pivot list and the
 * HLG→PQ conversion below it.
 */
package com.jallenex.sdrtohdr.hdr

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Dolby Vision dynamic metadata from per-frame brightness analysis.
 *
 * Builds per-frame RPU NALs carrying L1 (min/max/avg PQ), L5 and L6 (MaxCLL/MaxFALL) metadata.
 *
 * Defaults:
 *   min=0, max=3079, avg=1800
 *   cll=1000, fall=400
 */
object DoviRpuGenerator {

    private const val PQ_M1 = 0.1593017578125
    private const val PQ_M2 = 78.84375
    private const val PQ_C1 = 0.8359375
    private const val PQ_C2 = 18.8515625
    private const val PQ_C3 = 18.6875
    private const val HLG_A = 0.17883277
    private const val HLG_B = 0.28466892
    private const val HLG_C = 0.55991073

    // 'amve' box: size 16, ambient illuminance 314 lux, D65 white point
    val AMVE_BOX_314_D65: ByteArray = byteArrayOf(0, 0, 0, 16, 97, 109, 118, 101, 0, 47, -23, -96, 61, 19, 64, 66)

    // CRC-32/MPEG-2
    fun crc32Mpeg(buf: ByteArray): Long {
        // Starts with all ones and shifts MSB-first with no bit reflection and no final XOR; the
        // 32-bit masks matter because a Long shift would otherwise carry into bit 32.
        var crc = 0xFFFF_FFFFL
        for (b in buf) {
            // XOR 操作（使用显式扩展）
            crc = crc xor ((b.toLong() and 0xFF) shl 24)
            // 循环 8 次
            repeat(8) {
                // Bit 31 is tested before the shift, so the polynomial is applied only when a one
                // is shifted out.
                crc = if ((crc and 0x8000_0000L) != 0L) {
                    ((crc shl 1) xor 0x04C1_1DB7L) and 0xFFFF_FFFFL
                } else {
                    (crc shl 1) and 0xFFFF_FFFFL
                }
            }
        }
        // 截取 32 位（无最终 XOR）
        return crc and 0xFFFF_FFFFL
    }

    /**
     * Holds one Int per bit until toBytes, so fields of any width can be appended in order;
     * nothing is flushed early.
     */
    private class BitWriter {
        private val bits = ArrayList<Int>(512)

        fun writeBit(b: Int) { bits.add(if (b != 0) 1 else 0) }

        fun writeBits(value: Long, n: Int) {
            // Writes the low n bits of value MSB-first and ignores any higher bits.
            for (i in n - 1 downTo 0) bits.add(((value ushr i) and 1L).toInt())
        }

        fun writeSignedBits(value: Long, n: Int) {
            // Truncates to n-bit two's complement, e.g. -1540 with n=16 becomes 63996 (0xF9FC).
            writeBits(value and (if (n >= 64) -1L else (1L shl n) - 1L), n)
        }

        /**
         * Unsigned Exp-Golomb: v=4 gives code=5 (101b), len=3, output 00 1 01; a negative Int is
         * treated as its unsigned 32-bit value.
         */
        fun writeUe(v: Int) {
            val value = v.toLong() and 0xFFFFFFFFL
            if (value == 0L) { writeBit(1); return }
            val code = value + 1L
            // 位移式求 bitLength()
            var tmp = code; var len = 0
            while (tmp > 0) { tmp = tmp ushr 1; len++ }
            repeat(len - 1) { writeBit(0) }
            writeBit(1)
            writeBits(code - (1L shl (len - 1)), len - 1)
        }

        /**
         * Maps positive k to 2k-1 and negative k to 2|k|, so 1 becomes ue(1) "010" and -1 becomes
         * ue(2) "011".
         */
        fun writeSe(v: Int) {
            if (v == 0) { writeUe(0); return }
            val mag = abs(v) * 2
            writeUe(if (v > 0) mag - 1 else mag)
        }

        fun byteAlign() { while (bits.size % 8 != 0) writeBit(0) }

        fun toBytes(): ByteArray {
            // Packs MSB-first, and any trailing partial byte stays zero-padded.
            val out = ByteArray((bits.size + 7) / 8)
            for (i in bits.indices) {
                if (bits[i] != 0) out[i ushr 3] = (out[i ushr 3].toInt() or (1 shl (7 - (i and 7)))).toByte()
            }
            return out
        }
    }

    private fun clamp01(v: Double): Double = when {
        v < 0.0 -> 0.0
        v > 1.0 -> 1.0
        else -> v
    }

    /**
     * Inserts 0x03 before any byte 0..3 that follows two zero bytes, e.g. 00 00 01 → 00 00 03 01.
     * The counter resets after insertion because the inserted byte breaks the run.
     */
    private fun addEmulationPrevention(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size + 8)
        var zeros = 0
        for (b in data) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            if (v == 0) zeros++ else zeros = 0
        }
        return out.toByteArray()
    }

    private fun hlgSignalToLinear(v: Double): Double {
        val c = clamp01(v)
        // HLG inverse OETF giving 0..1 scene light: at c=1, exp((1-0.5599)/0.1788)≈11.715, plus
        // 0.2847 gives 12, which divided by 12 is 1.0.
        return if (c <= 0.5) (c * c) / 3.0
        else (exp((c - HLG_C) / HLG_A) + HLG_B) / 12.0
    }

    private fun linearToPq(lin: Double): Double {
        // PQ inverse EOTF with lin relative to 10000 nits; negative input is floored to 0.
        val y = Math.pow(max(0.0, lin), PQ_M1)
        return Math.pow((PQ_C1 + PQ_C2 * y) / (1.0 + PQ_C3 * y), PQ_M2)
    }

    fun pqToNits(pqNorm: Double): Double {
        val e = Math.pow(clamp01(pqNorm), 1.0 / PQ_M2)
        // Inverts linearToPq; for e in 0..1 the denominator stays above 0.16, and the 1e-12 floor
        // guards it.
        val n = Math.pow(max(0.0, e - PQ_C1) / max(1e-12, PQ_C2 - PQ_C3 * e), 1.0 / PQ_M1)
        return 10000.0 * n
    }
    /**
     * Rescales limited range 64..940 to 0..1 and scales HLG peak to 1000 nits (×0.1). Code 940
     * gives PQ≈0.7518, which ×4095 is about 3079, the default max.
     */
    fun hlgCode10ToPqNorm(code10: Double): Double = linearToPq(hlgSignalToLinear(clamp01((code10 - 64.0) / 876.0)) * 0.1)
    /**
     * PQ input is only rescaled from limited range; no transfer conversion is applied.
     */
    fun pqCode10ToPqNorm(code10: Double): Double = clamp01((code10 - 64.0) / 876.0)

    // ── HLG Y-LUT ─────────────────────────────
    //
    // 每个 pivot 区间一段线性映射 y = offset + gain * x，
    // 将 HLG 10-bit 码值映射到 limited-range PQ。
    private val HLG84_Y_PIVOTS = intArrayOf(64, 112, 192, 320, 480, 656, 800, 896, 940)

    // Pair(offset, gain) per segment
    private val HLG84_Y_SEGMENTS: List<Pair<Double, Double>> = run {
        // HLG 10-bit code value → limited-range PQ code value, normalized by 1024
        fun limitedRangeY(code10: Double): Double = (hlgCode10ToPqNorm(code10) * 876.0 + 64.0) / 1024.0

        // One segment per adjacent pivot pair, so 9 pivots give 8 segments. x is normalized by
        // 1023 but y by 1024.
        val result = ArrayList<Pair<Double, Double>>(HLG84_Y_PIVOTS.size - 1)
        for (i in 0 until HLG84_Y_PIVOTS.size - 1) {
            val x0 = HLG84_Y_PIVOTS[i] / 1023.0
            val x1 = HLG84_Y_PIVOTS[i + 1] / 1023.0

            // 两端 pivot 的映射值 (Y₀ 起始, Y₁ 终点)
            val y0 = limitedRangeY(HLG84_Y_PIVOTS[i].toDouble())
            val y1 = limitedRangeY(HLG84_Y_PIVOTS[i + 1].toDouble())

            // 斜率 (Delta Y / Delta X)
            val gain = (y1 - y0) / (x1 - x0)
            // 线性方程 y = gain * (x - x0) + y0
            //   即 y = (y0 - gain * x0) + gain * x
            val offset = y0 - gain * x0

            // Each segment passes through both endpoint values, so the mapping is continuous at
            // every inner pivot.
            result.add(offset to gain)
        }
        result
    }

    /**
     * 写入一个定点系数：有符号 Exp-Golomb 整数部分 + 23 位小数部分。
     */
    private fun writeFixedCoef(bw: BitWriter, coefVal: Double) {
        // 23 fractional bits, matching the ue(23) denominator written in the header.
        val scale = 1 shl 23
        val rawInt = (coefVal * scale).roundToLong()
        // floor keeps fracPart non-negative: -0.25 gives rawInt -2097152, intPart -1, fracPart
        // 6291456 (0.75), and -1+0.75 = -0.25.
        val intPart = Math.floor(rawInt.toDouble() / scale).toInt()
        val fracPart = ((rawInt % scale) + scale) % scale
        
        bw.writeSe(intPart)             // integer part
        bw.writeBits(fracPart, 23)      // fractional part
    }

    /**
     * Values are 12-bit PQ codes (0..4095) as produced by frameStatsToDoviMeta.
     */
    data class L1FrameMeta(
        val minPq: Int,
        val avgPq: Int,
        val maxPq: Int,
        val sceneRefresh: Int
    )

    data class DoviMeta(
        val perFrameL1: List<L1FrameMeta>,
        val maxCll: Int,
        val maxFall: Int
    )

    fun buildDoviRpuNal(
        isHlg84: Boolean = true,
        minPq: Int = 0,
        maxPq: Int = 3079,
        avgPq: Int = 1800,
        maxCll: Int = 1000,
        maxFall: Int = 400,
        sceneRefresh: Int = 0
    ): ByteArray {
        /**
         * The clamp order guarantees min ≤ avg ≤ max and 1 ≤ fall ≤ cll; e.g. minPq=200, maxPq=100
         * gives max=200 and avg=200.
         */
        val clampMin = minPq.coerceIn(0, 4095)
        val clampMax = maxPq.coerceIn(clampMin, 4095)
        val clampAvg = avgPq.coerceIn(clampMin, clampMax)
        val cllMax   = maxCll.coerceIn(1, 10000)
        val fallMax  = maxFall.coerceIn(1, cllMax)

        val bw = BitWriter()

        // ── RPU header ──
        bw.writeBits(0x02, 6)        // rpu_type = 2
        bw.writeBits(18, 11)         // rpu_format = 18
        bw.writeBits(0x01, 4)        // vdr_rpu_profile = 1
        bw.writeBits(0, 4)           // level = 0
        bw.writeBit(1)
        bw.writeBit(0)
        bw.writeBits(0, 2)
        bw.writeUe(23)               // coefficient log2 denominator (23 fractional bits)
        bw.writeBits(0x01, 2)
        bw.writeBit(0)
        bw.writeUe(2)
        bw.writeUe(2)
        bw.writeUe(4)
        bw.writeBit(0)
        bw.writeBits(0, 3)
        bw.writeBit(0)
        bw.writeBit(1)
        bw.writeBit(1)
        bw.writeBit(0)
        bw.writeUe(0)
        bw.writeUe(0)
        bw.writeUe(0)

        // ── Mapping: pivots + polynomial per component ──
        if (isHlg84) {
            // Luma: HLG 8.4 pivots, written as deltas
            bw.writeUe(HLG84_Y_PIVOTS.size - 2)
            var prev = 0
            for (p in HLG84_Y_PIVOTS) {
                bw.writeBits((p - prev).toLong(), 10)
                prev = p
            }
            // Chroma: single full-range segment
            repeat(2) {
                bw.writeUe(0)
                bw.writeBits(0, 10)
                bw.writeBits(1023, 10)
            }
            bw.writeUe(0)
            bw.writeUe(0)
            // Luma: linear polynomial per segment
            for ((offset, gain) in HLG84_Y_SEGMENTS) {
                bw.writeUe(0)
                bw.writeUe(0)
                bw.writeBit(0)
                writeFixedCoef(bw, offset)
                writeFixedCoef(bw, gain)
            }
            // Chroma: identity polynomial y = 0 + 1 * x
            repeat(2) {
                bw.writeUe(0)
                bw.writeUe(0)
                bw.writeBit(0)
                // se(0)+0 and se(1)+0 are the fixed-point encodings of 0.0 and 1.0, the same bits
                // writeFixedCoef would emit.
                bw.writeSe(0)
                bw.writeBits(0, 23)
                bw.writeSe(1)
                bw.writeBits(0, 23)
            }
        } else {
            // All components: single full-range segment
            repeat(3) {
                bw.writeUe(0)
                bw.writeBits(0, 10)
                bw.writeBits(1023, 10)
            }
            bw.writeUe(0)
            bw.writeUe(0)
            // All components: identity polynomial y = 0 + 1 * x
            repeat(3) {
                bw.writeUe(0)
                bw.writeUe(0)
                bw.writeBit(0)
                bw.writeSe(0)
                bw.writeBits(0, 23)
                bw.writeSe(1)
                bw.writeBits(0, 23)
            }
        }

        bw.writeUe(0)
        bw.writeUe(0)
        bw.writeUe(if (sceneRefresh != 0) 1 else 0)   // scene refresh flag

        // YCbCr → RGB matrix and offsets
        val yccToRgbCoefs = intArrayOf(9574, 0, 13802, 9574, -1540, -5348, 9574, 17610, 0)
        /**
         * Each coefficient goes out as 16-bit two's complement through writeSignedBits.
         */
        for (c in yccToRgbCoefs) bw.writeSignedBits(c.toLong(), 16)
        val yccToRgbOffsets = longArrayOf(16777216L, 134217728L, 134217728L)
        for (o in yccToRgbOffsets) bw.writeBits(o, 32)
        // RGB → LMS matrix
        val rgbToLmsCoefs = intArrayOf(7222, 8771, 390, 2654, 12430, 1300, 0, 422, 15962)
        for (c in rgbToLmsCoefs) bw.writeSignedBits(c.toLong(), 16)
        bw.writeBits(65535, 16)
        bw.writeBits(0, 16)
        bw.writeBits(0, 16)
        bw.writeBits(0, 32)
        bw.writeBits(12, 5)          // signal bit depth = 12
        bw.writeBits(0, 2)
        bw.writeBits(0, 2)
        bw.writeBits(1, 2)
        bw.writeBits(0, 12)          // source min PQ
        bw.writeBits(3079, 12)       // source max PQ
        bw.writeBits(42, 10)
        bw.writeUe(3)                // 3 extension blocks: L1, L5, L6
        /**
         * Extension blocks begin byte-aligned.
         */
        bw.byteAlign()

        // L1: min / max / avg PQ
        bw.writeUe(5)
        bw.writeBits(1, 8)
        bw.writeBits(clampMin.toLong(), 12)
        bw.writeBits(clampMax.toLong(), 12)
        bw.writeBits(clampAvg.toLong(), 12)
        bw.writeBits(0, 4)

        // L5: active area offsets (all 0)
        bw.writeUe(8)
        bw.writeBits(5, 8)
        bw.writeBits(0, 16)
        bw.writeBits(0, 16)
        bw.writeBits(0, 16)
        bw.writeBits(0, 16)

        // L6: mastering display max/min, MaxCLL, MaxFALL
        bw.writeUe(8)
        bw.writeBits(6, 8)
        /**
         * Only MaxCLL and MaxFALL vary per call; the two fields before them are fixed.
         */
        bw.writeBits(1000, 16)
        bw.writeBits(1, 16)
        bw.writeBits(cllMax.toLong(), 16)
        bw.writeBits(fallMax.toLong(), 16)
        /**
         * Pads to a byte boundary so the CRC covers whole bytes.
         */
        bw.byteAlign()

        val rbspNoCrc = bw.toBytes()
        
        /**
         * The CRC is computed over the unescaped payload and appended big-endian; emulation
         * prevention runs afterwards over payload and CRC together.
         */
        val crcTarget = ByteArray(rbspNoCrc.size + 4)
        System.arraycopy(rbspNoCrc, 0, crcTarget, 0, rbspNoCrc.size)
        ByteBuffer.wrap(crcTarget, rbspNoCrc.size, 4).order(ByteOrder.BIG_ENDIAN)
            .putInt(crc32Mpeg(rbspNoCrc).toInt())
        val ep = addEmulationPrevention(crcTarget)

        // NAL header + payload + trailing byte
        val nalSize = 3 + ep.size + 1
        return ByteArray(nalSize).apply {
            this[0] = 0x7C; this[1] = 0x01; this[2] = 0x19
            System.arraycopy(ep, 0, this, 3, ep.size)
            this[nalSize - 1] = 0x80.toByte()
        }
    }

    data class FrameLumaStat(
        val ymin: Double = 64.0,
        val ylow: Double = 96.0,
        val yavg: Double = 450.0,
        val yhigh: Double = 850.0,
        val ymax: Double = 940.0,
        val ydif: Double = 0.0,
    )

    /**
     * An empty list gives no frames and 1000/400. Otherwise avg is at least min and max at least
     * avg, so each frame keeps minPq ≤ avgPq ≤ maxPq. The peak proxy for the default stat is
     * max(450, 850×0.7+940×0.3=877) = 877. A frame gets scene refresh when it is first or ydif
     * exceeds 35.
     */
    fun frameStatsToDoviMeta(frameStats: List<FrameLumaStat>, isHlg84: Boolean = true): DoviMeta {
        if (frameStats.isEmpty()) {
            return DoviMeta(emptyList(), 1000, 400)
        }
        val out = ArrayList<L1FrameMeta>(frameStats.size)
        /**
         * Running maxima start at 100 and 50 nits, so dark clips never report less than these.
         */
        var maxNits = 100.0
        var maxFall = 50.0
        frameStats.forEachIndexed { i, s ->
            val minN = if (isHlg84) hlgCode10ToPqNorm(s.ymin) else pqCode10ToPqNorm(s.ymin)
            val avgN = max(minN, if (isHlg84) hlgCode10ToPqNorm(s.yavg) else pqCode10ToPqNorm(s.yavg))
            val peakProxy = max(s.yavg, s.yhigh * 0.7 + s.ymax * 0.3)
            val maxN = max(avgN, if (isHlg84) hlgCode10ToPqNorm(peakProxy) else pqCode10ToPqNorm(peakProxy))
            maxNits = max(maxNits, pqToNits(maxN))
            maxFall = max(maxFall, pqToNits(avgN))
            out += L1FrameMeta(
                minPq = (minN * 4095.0).roundToInt(),
                avgPq = (avgN * 4095.0).roundToInt(),
                maxPq = (maxN * 4095.0).roundToInt(),
                sceneRefresh = if (i == 0 || s.ydif > 35.0) 1 else 0
            )
        }
        /**
         * MaxFALL is not bound to MaxCLL here; buildDoviRpuNal clamps it later.
         */
        return DoviMeta(
            perFrameL1 = out,
            maxCll = maxNits.roundToInt().coerceIn(100, 4000),
            maxFall = maxFall.roundToInt().coerceIn(50, 2000)
        )
    }

    // Dolby Vision level from resolution and pixel rate
    fun calculateDoviLevel(width: Int, height: Int, fps: Double = 30.0): Int {
        // Dimensions below 1 become 1 and fps below 1 becomes 1. The first matching row wins:
        // 1920×1080 at 30 fps has rate 62,208,000, failing 49,766,400 but meeting the next bound,
        // giving 4.
        val w = max(1, width); val h = max(1, height); val pixRate = w.toLong() * h * max(1.0, fps)
        val pixels = w.toLong() * h
        return when {
            pixels <= 1280L*720L && pixRate <= 22_118_400L -> 1
            pixels <= 1280L*720L && pixRate <= 27_648_000L -> 2
            pixels <= 1920L*1080L && pixRate <= 49_766_400L -> 3
            pixels <= 1920L*1080L && pixRate <= 62_208_000L -> 4
            pixels <= 1920L*1080L && pixRate <= 124_416_000L -> 5
            pixels <= 3840L*2160L && pixRate <= 199_065_600L -> 6
            pixels <= 3840L*2160L && pixRate <= 248_832_000L -> 7
            pixels <= 3840L*2160L && pixRate <= 398_131_200L -> 8
            pixels <= 3840L*2160L && pixRate <= 497_664_000L -> 9
            pixRate <= 995_328_000L -> 10
            pixRate <= 1_990_656_000L -> 11
            else -> 13
        }
    }

    /**
     * Builds a 32-byte box: size, type, two version bytes, then the packed field and the compat id
     * in the upper 4 bits. Remaining bytes stay zero. Profile 8, level 5 gives (8<<9)|(5<<3)|5 =
     * 0x102D, and compat id 4 gives 0x40.
     */
    fun buildDvvCBox(profile: Int = 8, level: Int = 5, blCompatId: Int = 4): ByteArray {
        val b = ByteArray(32)
        val bbo = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN)
        bbo.putInt(32); bbo.put("dvvC".toByteArray(Charsets.US_ASCII))
        bbo.put(0x01.toByte()); bbo.put(0x00.toByte())
        // profile(7) | level(6) | RPU present, EL absent, BL present
        val v = ((profile and 0x7F) shl 9) or ((level and 0x3F) shl 3) or 0x05
        bbo.putShort(v.toShort())
        bbo.put(((blCompatId and 0x0F) shl 4).toByte())
        return b
    }
}
