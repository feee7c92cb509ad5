package com.jallenex.sdrtohdr.hdr

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class DoviAndHdr10PlusTest {
    @Test
    fun sceneRefreshOnFirstFrameAndOnJump() {
        val stats = listOf(
            DoviRpuGenerator.FrameLumaStat(ydif = 0.0),
            DoviRpuGenerator.FrameLumaStat(ydif = 10.0),
            DoviRpuGenerator.FrameLumaStat(ydif = 80.0),
        )
        assertEquals(listOf(1, 0, 1), DoviRpuGenerator.frameStatsToDoviMeta(stats, true).perFrameL1.map { it.sceneRefresh })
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
        val code1000Nits = 64.0 + 876.0 * 0.7518
        val info = HdrVideoConverter.buildHdr10PlusInfo(DoviRpuGenerator.FrameLumaStat(ymax = code1000Nits, ymin = 64.0))
        var pos = 0
        fun read(n: Int): Int {
            var v = 0
            repeat(n) { v = (v shl 1) or ((info[pos / 8].toInt() shr (7 - pos % 8)) and 1); pos++ }
            return v
        }
        assertEquals(listOf(0xB5, 0x3C, 1, 4, 1, 1, 1000, 0), listOf(read(8), read(16), read(16), read(8), read(8), read(2), read(27), read(1)))
        val maxscl = listOf(read(17), read(17), read(17))
        assertEquals(1, maxscl.toSet().size)
        assertEquals(10000.0, maxscl[0].toDouble(), 30.0) // 1000 nits in 0.1 cd/m²
        read(17)
        assertEquals(3, read(4))
        assertEquals(10, read(7))
    }
}
