/*
 * Tests the HDR metadata code without an activity: scene-refresh flags from frame luma stats, the
 * MP4 injector run on small HEVC files built in memory, and the bit layout of the HDR10+ info
 * block. The MP4 builder assembles boxes from big-endian size and type headers. The checks find
 * boxes in the output by searching for their type names as ISO-8859-1 text, then read fields at
 * fixed offsets from the type.
 */
package com.jallenex.sdrtohdr.hdr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

class DoviAndHdr10PlusTest {
    @Test
    fun sceneRefreshOnFirstFrameAndOnJump() {
        val stats = listOf(
            DoviRpuGenerator.FrameLumaStat(ydif = 0.0),
            DoviRpuGenerator.FrameLumaStat(ydif = 10.0),
            DoviRpuGenerator.FrameLumaStat(ydif = 80.0),
        )
        // With the second argument true, the first frame refreshes, ydif 10 does not and ydif 80
        // does, so the jump threshold lies above 10 and at most 80.
        assertEquals(listOf(1, 0, 1), DoviRpuGenerator.frameStatsToDoviMeta(stats, true).perFrameL1.map { it.sceneRefresh })
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        // The size counts the 8-byte header, so an empty "free" box is 8 bytes.
        return ByteBuffer.allocate(4).putInt(8 + body.size).array() + type.toByteArray() + body
    }

    private fun ints(vararg v: Int) = v.fold(ByteArray(0)) { a, i -> a + ByteBuffer.allocate(4).putInt(i).array() }

    /**
     * The stco offsets depend on where the mdat data starts, which is known only once ftyp and
     * moov are built. The first call passes a guess, and if it is wrong the builder calls itself
     * with the measured size. Offsets are fixed 4-byte ints, so the second pass keeps the same
     * size and ends the recursion.
     */
    private fun hevcMp4(sizes: IntArray, mdatStart: Int, tracks: Int = 1): ByteArray {
        val hdlr = box("hdlr", ints(0, 0) + "vide".toByteArray() + ByteArray(13))
        val hvc1 = box("hvc1", ByteArray(78), box("hvcC", ByteArray(23)))
        fun stbl(chunk: Int) = box(
            "stbl", box("stsd", ints(0, 1), hvc1), box("stts", ints(0, 1, sizes.size, 1)),
            box("stsc", ints(0, 1, 1, sizes.size, 1)), box("stsz", ints(0, 0, sizes.size, *sizes)),
            box("stco", ints(0, 1, chunk)),
        )
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0), "isom".toByteArray())
        // Track t keeps its samples in an mdat of its own, filled with 7 + t, then a free box.
        val moov = box("moov", *Array(tracks) {
            // Track t's samples start after ftyp and moov, the 8-byte mdat header, and t earlier
            // pairs of mdat plus free box of sum+16 bytes each. For sizes 10 and 20, track 1
            // starts at mdatStart + 8 + 46.
            box("trak", box("mdia", hdlr, box("minf", stbl(mdatStart + 8 + it * (sizes.sum() + 16)))))
        })
        val mdats = Array(tracks) { t -> box("mdat", ByteArray(sizes.sum()) { (7 + t).toByte() }) + box("free") }.reduce { a, b -> a + b }
        return if (ftyp.size + moov.size == mdatStart) ftyp + moov + mdats else hevcMp4(sizes, ftyp.size + moov.size, tracks)
    }

    @Test
    fun injectorAddsDolbyVisionAndGrowsEachSample() {
        val sizes = intArrayOf(10, 20)
        val input = File.createTempFile("hevc", ".mp4").apply { writeBytes(hevcMp4(sizes, 0)); deleteOnExit() }
        // HLG input must give compatibility id 4, and other input must give 1.
        for ((isHlg84, compatId) in listOf(true to 4, false to 1)) {
            val output = File.createTempFile("dovi", ".mp4").apply { deleteOnExit() }
            DoviMp4Injector.injectDoviIntoMp4(input, output, isHlg84)
            val out = output.readBytes()
            val text = String(out, Charsets.ISO_8859_1)
            val ftypSize = ByteBuffer.wrap(out).int
            assertTrue(text.indexOf("dby1") in 8 until ftypSize)
            val dvvC = text.indexOf("dvvC")
            // Offsets count from the type name. At +6 is the 16-bit field whose top 7 bits must
            // read 8, and the high nibble of the byte at +8 must be the expected id.
            val v = ByteBuffer.wrap(out, dvvC + 6, 2).short.toInt() and 0xFFFF
            assertEquals(listOf(8, compatId), listOf(v shr 9, (out[dvvC + 8].toInt() and 0xFF) shr 4))
            // Each sample grows by the RPU NAL plus its 4-byte length prefix.
            val rpu = 4 + DoviRpuGenerator.buildDoviRpuNal(isHlg84).size
            // +12 past the type skips the type, version/flags and fixed sample size, landing on
            // the sample count.
            val stsz = ByteBuffer.wrap(out, text.indexOf("stsz") + 12, 12)
            assertEquals(listOf(2, sizes[0] + rpu, sizes[1] + rpu), listOf(stsz.int, stsz.int, stsz.int))
            val firstSample = ByteBuffer.wrap(out, text.indexOf("stco") + 12, 4).int
            // The length prefix sits right after the first sample's original bytes, so the NAL is
            // appended at the end of the sample.
            assertEquals(rpu - 4, ByteBuffer.wrap(out, firstSample + sizes[0], 4).int)
        }
    }

    @Test
    fun injectorLeavesASecondVideoTrackAndItsMdatAsTheyWere() {
        val sizes = intArrayOf(10, 20)
        val input = File.createTempFile("two", ".mp4").apply { writeBytes(hevcMp4(sizes, 0, tracks = 2)); deleteOnExit() }
        val output = File.createTempFile("dovi", ".mp4").apply { deleteOnExit() }
        DoviMp4Injector.injectDoviIntoMp4(input, output)
        val out = output.readBytes()
        val text = String(out, Charsets.ISO_8859_1)
        // Only one dvvC box is written, so the second video track's sample entry gets none.
        assertEquals(1, Regex("dvvC").findAll(text).count())
        // lastIndexOf finds the second track's boxes. Their sizes must be unchanged, and their
        // chunk offset must still point at the 30 bytes of value 8 even though the first mdat
        // grew.
        val stsz = ByteBuffer.wrap(out, text.lastIndexOf("stsz") + 12, 12)
        assertEquals(listOf(2, 10, 20), listOf(stsz.int, stsz.int, stsz.int))
        val chunk = ByteBuffer.wrap(out, text.lastIndexOf("stco") + 12, 4).int
        // minOf keeps subList inside the file when the offset is near its end, so a bad offset
        // fails the comparison instead of throwing.
        assertEquals(List(sizes.sum()) { 8.toByte() }, out.toList().subList(chunk, minOf(out.size, chunk + sizes.sum())))
    }

    @Test(expected = IllegalStateException::class)
    fun injectorRefusesFileWithoutMoov() {
        val input = File.createTempFile("nomoov", ".mp4").apply {
            writeBytes(byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray())
            deleteOnExit()
        }
        DoviMp4Injector.injectDoviIntoMp4(input, File(input.path + ".out"))
    }

    @Test
    fun hdr10PlusInfoCarriesTheStat() {
        // Maps the fraction 0.7518 into the 64 to 940 code range: 64 + 658.58 = 722.58, named here
        // as the code for 1000 nits.
        val code1000Nits = 64.0 + 876.0 * 0.7518
        val info = HdrVideoConverter.buildHdr10PlusInfo(DoviRpuGenerator.FrameLumaStat(ymax = code1000Nits, ymin = 64.0))
        var pos = 0
        // Reads n bits, most significant first, and advances pos across byte boundaries. With pos
        // 0, the first bit read is bit 7 of byte 0.
        fun read(n: Int): Int {
            var v = 0
            repeat(n) { v = (v shl 1) or ((info[pos / 8].toInt() shr (7 - pos % 8)) and 1); pos++ }
            return v
        }
        assertEquals(listOf(0xB5, 0x3C, 1, 4, 1, 1, 1000, 0), listOf(read(8), read(16), read(16), read(8), read(8), read(2), read(27), read(1)))
        val maxscl = listOf(read(17), read(17), read(17))
        // All three values come from one luma stat, so they must be equal.
        assertEquals(1, maxscl.toSet().size)
        assertEquals(10000.0, maxscl[0].toDouble(), 30.0) // 1000 nits in 0.1 cd/m²
        // Skips the next 17-bit field unchecked.
        read(17)
        assertEquals(3, read(4))
        assertEquals(10, read(7))
    }
}
