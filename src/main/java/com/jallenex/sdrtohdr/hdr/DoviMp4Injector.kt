/*
 * Rewrites an MP4 so that its video track carries Dolby Vision metadata. Each located video sample
 * gets a length-prefixed RPU NAL appended, the HEVC sample entries get a dvvC box, and the output
 * is written as ftyp, moov, mdat, then the remaining top-level boxes. injectDoviIntoMp4 drives
 * everything: it scans top-level boxes, loads moov into memory, maps each video sample to its file
 * offset and display rank through parseVideoTrackPlan, and builds the per-sample payloads. Because
 * moov now precedes mdat and its size depends on the offsets it stores, buildPatchedMoov is rerun
 * until that size settles. The mdat is then streamed from the input with copyFileRange, so sample
 * data is never held in memory as a whole.
 */
package com.jallenex.sdrtohdr.hdr

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DoviMp4Injector {

    /**
     * Sizes both the BufferedOutputStream and the read buffer used by copyFileRange.
     */
    private const val COPY_CHUNK_BYTES = 1024 * 1024 // 1 MiB streaming buffer

    /**
     * Summary returned to the caller. The profile string follows isHlg84 and the level follows
     * resolution and frame rate. rpuSampleCount is the number of samples that received an RPU, and
     * maxCll/maxFall are the values actually written, defaults included.
     */
    data class DoviInjectResult(
        val doviProfile: String,
        val doviLevel: Int,
        val rpuSampleCount: Int,
        val maxCll: Int,
        val maxFall: Int
    )

    /**
     * Keeps one RandomAccessFile open until the output is complete, because step 4 copies mdat
     * bytes from it lazily. Throws IllegalStateException when moov or mdat is absent, when the
     * video sample table is missing or empty, or when a sample lies outside mdat. width, height
     * and fps only feed the Dolby Vision level. doviMeta supplies per-frame L1 values and light
     * levels, and defaults are used when it is null.
     */
    fun injectDoviIntoMp4(
        inputFile: File,
        outputFile: File,
        isHlg84: Boolean = true,
        width: Int = 1920,
        height: Int = 1080,
        fps: Double = 30.0,
        doviMeta: DoviRpuGenerator.DoviMeta? = null
    ): DoviInjectResult {
        val fileSize = inputFile.length()
        RandomAccessFile(inputFile, "r").use { raf ->
            val topLevelBoxes = parseTopLevelBoxes(raf, fileSize)
            val ftyp = topLevelBoxes.find { it.type == "ftyp" }
            val moov = topLevelBoxes.find { it.type == "moov" }
            val mdat = topLevelBoxes.find { it.type == "mdat" }

            if (moov == null || mdat == null) {
                throw IllegalStateException("MP4 missing moov or mdat box for Dolby Vision injection")
            }

            // moovData is a single ByteArray, so a moov larger than Int.MAX_VALUE bytes cannot be
            // loaded.
            if (moov.size > Int.MAX_VALUE) {
                throw IllegalStateException("MP4 moov box too large for Dolby Vision injection")
            }

            // Load moov box into memory
            val moovData = ByteArray(moov.size.toInt())
            raf.seek(moov.start)
            raf.readFully(moovData)

            // parseVideoTrackPlan returns null when no video track or a required table is found,
            // and a zero count when stsz declares no samples; both cases end here.
            val layout = parseVideoTrackPlan(moovData)
                ?: throw IllegalStateException("MP4 missing video sample table for Dolby Vision injection")
            if (layout.sampleCount == 0) {
                throw IllegalStateException("MP4 missing video sample table for Dolby Vision injection")
            }
            // Step 4 copies every sample from the input mdat payload, so each one must lie
            // entirely between the end of the mdat header and mdat.end. Otherwise a negative size
            // or an out-of-range offset would read bytes outside the box.
            val mdatPayloadStart = mdat.start + mdat.headerSize
            for (loc in layout.sampleLocations) {
                if (loc.origSize < 0 || loc.origOffset < mdatPayloadStart ||
                    loc.origOffset + loc.origSize > mdat.end
                ) {
                    throw IllegalStateException("MP4 video sample lies outside mdat for Dolby Vision injection")
                }
            }

            // ── 1. Build dvvC sample entry + mdat write plan ──────────────────
            val ftypData = ftyp?.let {
                val b = ByteArray(it.size.toInt())
                raf.seek(it.start)
                raf.readFully(b)
                b
            } ?: ByteArray(0)

            // Adds the dby1 compatible brand unless it is already listed, so the result may be 4
            // bytes longer; that is why ftypFinal.size, not ftyp.size, feeds the mdat start below.
            // An absent ftyp gives an empty array, which stays empty and is not written.
            val ftypFinal = appendBrandToFtyp(ftypData, "dby1")

            // Other top-level boxes (uuid/udta…, later mdat boxes too) are carried over and written
            // after mdat; free/skip are dropped.
            val trailingBoxes = mutableListOf<ByteArray>()
            val trailingDiskBoxes = mutableListOf<DiskBox>()
            // Moving these boxes after mdat keeps them out of newMdatStart, which counts only ftyp,
            // moov and the mdat header.
            for (box in topLevelBoxes) {
                if (box.type == "ftyp" || box.type == "moov" || box === mdat) continue
                if (box.type == "free" || box.type == "skip") continue
                val buf = ByteArray(box.size.toInt())
                raf.seek(box.start)
                raf.readFully(buf)
                trailingBoxes += buf
                trailingDiskBoxes += box
            }

            // Without doviMeta the light levels default to 1000 and 400, and every sample gets the
            // same defaultRpuNal.
            val capturedMaxCll = doviMeta?.maxCll ?: 1000
            val capturedMaxFall = doviMeta?.maxFall ?: 400
            val perFrameL1 = doviMeta?.perFrameL1 ?: emptyList()

            // Built once and used for any sample when perFrameL1 is empty; it carries only the
            // light levels, no per-frame PQ values.
            val defaultRpuNal = DoviRpuGenerator.buildDoviRpuNal(
                isHlg84 = isHlg84,
                maxCll = capturedMaxCll, maxFall = capturedMaxFall, sceneRefresh = 0
            )

            // Per PTS-rank dolby vision mapping
            val sampleDataList = arrayOfNulls<ByteArray>(layout.sampleCount)
            // Both arrays are indexed by sIdx (stsz order), not by file offset, so they line up
            // with the stsz table rebuilt in buildPatchedMoov.
            val samplePayloadSizes = IntArray(layout.sampleCount)

            // If a frame index is out of bounds, we use the last available L1 frame in the array.
            val nalCache = HashMap<String, ByteArray>()
            // L1 data is looked up by display rank, not decode index, so reordered frames receive
            // the metadata of the frame they display. For example, a sample with ptsRank 7 uses
            // perFrameL1[7], or the last entry when the list holds only five.
            for (info in layout.sampleLocations) {
                val metaFrame = perFrameL1.getOrNull(info.ptsRank) ?: perFrameL1.lastOrNull()
                val rpuNal = if (metaFrame != null) {
                    // Frames with identical minPq, maxPq, avgPq and sceneRefresh share one built
                    // NAL, so the generator runs once per distinct combination.
                    val key = "${metaFrame.minPq}:${metaFrame.maxPq}:${metaFrame.avgPq}:${metaFrame.sceneRefresh}"
                    nalCache.getOrPut(key) {
                        DoviRpuGenerator.buildDoviRpuNal(
                            isHlg84 = isHlg84, minPq = metaFrame.minPq, maxPq = metaFrame.maxPq, avgPq = metaFrame.avgPq,
                            maxCll = capturedMaxCll, maxFall = capturedMaxFall, sceneRefresh = metaFrame.sceneRefresh
                        )
                    }
                } else defaultRpuNal

                // The RPU is stored as a 4-byte big-endian length followed by the NAL bytes; a
                // 30-byte NAL yields a 34-byte payload.
                val payload = ByteArray(4 + rpuNal.size)
                val pb = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
                pb.putInt(rpuNal.size)
                System.arraycopy(rpuNal, 0, payload, 4, rpuNal.size)
                sampleDataList[info.sIdx] = payload
                // The new stsz size is the original size plus the appended payload, e.g. 5000 + 34
                // = 5034.
                samplePayloadSizes[info.sIdx] = info.origSize + payload.size
            }

            // The level comes from width, height and fps, and the profile is fixed at 8.
            // The compat id is chosen by isHlg84 (4 or 1), alongside the 8.4/8.1 string reported in
            // the result.
            val calculatedLevel = DoviRpuGenerator.calculateDoviLevel(width, height, fps)
            val dvvCBox = DoviRpuGenerator.buildDvvCBox(profile = 8, level = calculatedLevel, blCompatId = if (isHlg84) 4 else 1)

            // ── 2. Compute mdat layout (streaming — never concatenate payloads) ──
            // New mdat layout: old payload with each sample grown by its (4 + NAL)
            // bytes. We keep the original file untouched and stream-copy chunks in
            // sample-offset order, inserting RPU bytes right after each sample.
            val sortedLocations = layout.sampleLocations.sortedBy { it.origOffset }
            // sortedLocations above puts samples in file order because the output is written front
            // to back. oldPayloadStart and oldPayloadSize span the original mdat payload after its
            // header.
            val oldPayloadStart = mdat.start + mdat.headerSize
            val oldPayloadSize = mdat.end - oldPayloadStart

            // cumulative bytes added up to each original sample end, so we can
            // map an original chunk-offset to its shifted position via binary search.
            val shiftPoints = ArrayList<ShiftPoint>(sortedLocations.size)
            // Each ShiftPoint pairs a sample's original end offset with the total bytes inserted
            // up to and including that sample. For samples ending at 1100 and 1300 with 34-byte
            // payloads, the points are (1100, 34) and (1300, 68).
            var addedSoFar = 0L
            for (loc in sortedLocations) {
                addedSoFar += sampleDataList[loc.sIdx]!!.size
                shiftPoints += ShiftPoint(origEnd = loc.origOffset + loc.origSize, cumAdded = addedSoFar)
            }
            // The carried-over boxes follow the new mdat in file order, so a chunk offset into one
            // that lay past the old mdat (a later mdat) moves with that box.
            var trailingAt = mdat.end + addedSoFar
            for (box in trailingDiskBoxes) {
                if (box.start >= mdat.end) shiftPoints += ShiftPoint(origEnd = box.start, cumAdded = trailingAt - box.start)
                trailingAt += box.size
            }

            // The new payload is the old one plus every inserted payload; bytes outside samples
            // are kept as they are.
            val newMdatPayloadSize = oldPayloadSize + addedSoFar
            // Use the 64-bit mdat form (16-byte header) only when the 32-bit size field overflows.
            val newMdatLenField = newMdatPayloadSize + 8L
            // 0xFFFFFFFF is the largest value a 32-bit box size can hold. A 100-byte payload gives
            // a length field of 108 and the 8-byte header.
            val useLargeSize = newMdatLenField > 0xFFFFFFFFL
            val newMdatHeaderSize = if (useLargeSize) 16 else 8

            // ── 3. Rebuild moov, iterating mdat offsets until stable ──────────
            val ftypSize = ftypFinal.size.toLong()

            // moov size depends on the chunk offsets it stores, since stco may be promoted to
            // co64. Those offsets depend on where mdat starts, which in turn depends on moov size.
            // So the rebuild starts from the old size and repeats.
            var currentMoovSize = moov.size.toInt()
            var finalMoov = moovData

            // At most four passes are made. The loop stops when a rebuild reproduces the size that
            // was assumed for it; otherwise the last build is kept.
            for (iter in 0..3) {
                // mdat directly follows ftyp and moov, so its payload starts after both plus its
                // own header.
                val newMdatStart = ftypSize + currentMoovSize + newMdatHeaderSize
                val testMoov = buildPatchedMoov(
                    oldPayloadStart, moov, moovData, dvvCBox, isHlg84,
                    samplePayloadSizes, shiftPoints, newMdatStart
                )
                // Equal size means the offsets written inside testMoov were computed for exactly
                // this layout.
                if (testMoov.size == currentMoovSize) {
                    finalMoov = testMoov
                    break
                }
                currentMoovSize = testMoov.size
                finalMoov = testMoov
            }

            // ── 4. Stream the output ──────────────────────────────────────────
            BufferedOutputStream(FileOutputStream(outputFile), COPY_CHUNK_BYTES).use { out ->
                if (ftypFinal.isNotEmpty()) out.write(ftypFinal)
                // moov is written ahead of mdat, which is the position newMdatStart assumed.
                out.write(finalMoov)

                // New mdat header
                val mdatHdr = ByteArray(newMdatHeaderSize)
                val hb = ByteBuffer.wrap(mdatHdr).order(ByteOrder.BIG_ENDIAN)
                // In the 64-bit form the 32-bit size field holds 1, and the real size, header
                // included, follows the type. In the short form the size field holds the payload
                // size plus 8.
                if (useLargeSize) {
                    hb.putInt(1)
                    hb.put("mdat".toByteArray(Charsets.ISO_8859_1))
                    // 64-bit header: payloadSize + 16 (size=1 marker + type + 8B length)
                    hb.putLong(newMdatPayloadSize + 16L)
                } else {
                    hb.putInt(newMdatLenField.toInt())
                    hb.put("mdat".toByteArray(Charsets.ISO_8859_1))
                }
                out.write(mdatHdr)

                // Stream interleaved samples + their RPU payloads
                val ioBuf = ByteArray(COPY_CHUNK_BYTES)
                // cursorOrig marks how far the original payload has been copied. Bytes between
                // video samples, such as other tracks' data, are copied unchanged before each
                // sample.
                var cursorOrig = oldPayloadStart
                for (loc in sortedLocations) {
                    if (loc.origOffset > cursorOrig) {
                        copyFileRange(raf, out, cursorOrig, loc.origOffset - cursorOrig, ioBuf)
                    }
                    // Each sample is copied verbatim and followed immediately by its RPU payload,
                    // matching both the enlarged stsz size and the shift points used for chunk
                    // offsets.
                    copyFileRange(raf, out, loc.origOffset, loc.origSize.toLong(), ioBuf)
                    out.write(sampleDataList[loc.sIdx]!!)
                    cursorOrig = loc.origOffset + loc.origSize
                }
                // Tail of mdat past the last sample
                if (cursorOrig < mdat.end) {
                    // Any data after the last video sample is copied as is.
                    copyFileRange(raf, out, cursorOrig, mdat.end - cursorOrig, ioBuf)
                }

                // Other top-level boxes carried over from the original file
                for (b in trailingBoxes) out.write(b)
                out.flush()
            }

            // rpuSampleCount counts located samples, which can be fewer than layout.sampleCount
            // when the chunk tables run out first.
            return DoviInjectResult(
                doviProfile = if (isHlg84) "8.4" else "8.1",
                doviLevel = calculatedLevel,
                rpuSampleCount = sortedLocations.size,
                maxCll = capturedMaxCll,
                maxFall = capturedMaxFall
            )
        }
    }

    /**
     * origEnd is an original file offset where a video sample ends, and cumAdded is the total
     * bytes inserted at or before it. Past the old mdat, origEnd is the start of a carried-over box
     * and cumAdded how much farther than the mdat shift that box moves. The list is ascending in
     * origEnd, which the binary search in addedBytesBefore relies on.
     */
    private data class ShiftPoint(val origEnd: Long, val cumAdded: Long)

    /**
     * A box located in the input file by absolute offsets: end = start + size, and the payload
     * begins at start + headerSize.
     */
    private data class DiskBox(val type: String, val start: Long, val end: Long, val size: Long, val headerSize: Int)

    /**
     * Returns null, ending the scan, when fewer than 8 bytes remain, when a 64-bit size is cut
     * off, or when the size is below its header or runs past endLimit. A size field of 1 means a
     * 64-bit size follows the type; 0 means the box runs to endLimit.
     */
    private fun readBoxHeader(raf: RandomAccessFile, endLimit: Long, offset: Long): DiskBox? {
        if (offset + 8 > endLimit) return null
        val header = ByteArray(16)
        raf.seek(offset)
        /**
         * Reads at most 16 bytes and never past endLimit, so bytesRead tells whether a 64-bit size
         * is available.
         */
        val bytesRead = raf.read(header, 0, minOf(16L, endLimit - offset).toInt())
        if (bytesRead < 8) return null
        var size = readU32(header, 0)
        val type = String(header, 4, 4, Charsets.ISO_8859_1)
        var headerSize = 8
        if (size == 1L) {
            if (bytesRead < 16) return null
            size = readU64(header, 8)
            headerSize = 16
        } else if (size == 0L) {
            size = endLimit - offset
        }
        if (size < headerSize || offset + size > endLimit) return null
        return DiskBox(type, offset, offset + size, size, headerSize)
    }

    /**
     * Walks boxes back to back from offset 0. The first unreadable header stops the scan, so boxes
     * after a damaged one are not returned.
     */
    private fun parseTopLevelBoxes(raf: RandomAccessFile, fileSize: Long): List<DiskBox> {
        val topLevelBoxes = mutableListOf<DiskBox>()
        var offset = 0L
        while (offset + 8 <= fileSize) {
            val box = readBoxHeader(raf, fileSize, offset) ?: break
            topLevelBoxes += box
            offset = box.end
        }
        return topLevelBoxes
    }

    /**
     * start and end are offsets into the parent buffer, while data is a copy of the whole box,
     * header included. Children are therefore parsed from data starting at headerSize.
     */
    private data class BufBox(val type: String, val start: Int, val headerSize: Int, val end: Int, val data: ByteArray)

    /**
     * Applies the size rules of readBoxHeader to the in-memory range [start, end). A malformed
     * entry stops parsing and returns the boxes found so far. Each box is copied out, so later
     * edits never touch buf.
     */
    private fun parseBufferBoxes(buf: ByteArray, start: Int, end: Int): List<BufBox> {
        val boxes = mutableListOf<BufBox>()
        var offset = start
        while (offset + 8 <= end) {
            var size = readU32(buf, offset)
            val type = String(buf, offset + 4, 4, Charsets.ISO_8859_1)
            var headerSize = 8
            if (size == 1L) {
                if (offset + 16 > end) break
                size = readU64(buf, offset + 8)
                headerSize = 16
            } else if (size == 0L) {
                size = (end - offset).toLong()
            }
            if (size < headerSize || offset + size > end) break
            val slice = buf.copyOfRange(offset, offset + size.toInt())
            boxes += BufBox(type, offset, headerSize, offset + size.toInt(), slice)
            offset += size.toInt()
        }
        return boxes
    }

    /**
     * Returns a Long so that an unsigned 32-bit field above Int.MAX_VALUE stays positive; bytes FF
     * FF FF FF give 4294967295.
     */
    private fun readU32(b: ByteArray, off: Int): Long =
        (((b[off].toLong() and 0xFF) shl 24) or
         ((b[off + 1].toLong() and 0xFF) shl 16) or
         ((b[off + 2].toLong() and 0xFF) shl 8) or
         (b[off + 3].toLong() and 0xFF))

    /**
     * Signed variant, used for version-1 ctts offsets, which may be negative.
     */
    private fun readI32(b: ByteArray, off: Int): Int =
        ByteBuffer.wrap(b, off, 4).order(ByteOrder.BIG_ENDIAN).int

    /**
     * Returns a signed Long, so a value with the top bit set comes back negative.
     */
    private fun readU64(b: ByteArray, off: Int): Long =
        ByteBuffer.wrap(b, off, 8).order(ByteOrder.BIG_ENDIAN).long

    /**
     * Always writes the compact 32-bit size header, so data plus 8 bytes must fit in an Int.
     */
    private fun makeBox(type: String, data: ByteArray): ByteArray {
        val size = 8 + data.size
        val mb = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)
        mb.putInt(size)
        mb.put(type.toByteArray(Charsets.ISO_8859_1))
        mb.put(data)
        return mb.array()
    }

    /**
     * Sizes the result first, then copies the parts in list order.
     */
    private fun concatBytes(parts: List<ByteArray>): ByteArray {
        var total = 0
        for (p in parts) total += p.size
        val out = ByteArray(total)
        var pos = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, pos, p.size)
            pos += p.size
        }
        return out
    }

    /**
     * Copies length bytes from startOffset in buffer-sized reads. It stops without error if the
     * file ends, so fewer bytes than requested may be written.
     */
    private fun copyFileRange(
        raf: RandomAccessFile,
        out: OutputStream,
        startOffset: Long,
        length: Long,
        ioBuf: ByteArray
    ) {
        if (length <= 0) return
        raf.seek(startOffset)
        var remaining = length
        while (remaining > 0) {
            val toRead = minOf(ioBuf.size.toLong(), remaining).toInt()
            val n = raf.read(ioBuf, 0, toRead)
            if (n <= 0) break
            out.write(ioBuf, 0, n)
            remaining -= n
        }
    }

    /**
     * Compatible brands start at byte 16, after the header, major brand and minor version. If
     * brand is already listed, the input is returned; otherwise 4 bytes are appended and the size
     * field is rewritten, e.g. a 24-byte ftyp listing two brands becomes 28 bytes with three.
     * Buffers under 16 bytes are returned as is.
     */
    private fun appendBrandToFtyp(ftypBuf: ByteArray, brand: String = "dby1"): ByteArray {
        if (ftypBuf.size < 16) return ftypBuf
        var offset = 16
        while (offset + 4 <= ftypBuf.size) {
            if (String(ftypBuf, offset, 4, Charsets.ISO_8859_1) == brand) return ftypBuf
            offset += 4
        }
        val newSize = ftypBuf.size + 4
        val newBuf = ftypBuf.copyOf(newSize)
        val bb = brand.take(4).toByteArray(Charsets.ISO_8859_1)
        System.arraycopy(bb, 0, newBuf, ftypBuf.size, 4)
        ByteBuffer.wrap(newBuf).order(ByteOrder.BIG_ENDIAN).putInt(0, newSize)
        return newBuf
    }

    /**
     * origOffset and origSize locate the sample's bytes in the input file, which step 4 copies
     * unchanged.
     */
    internal data class SampleLoc(
        val sIdx: Int,      // index in stsz/stsc/stco order
        val ptsRank: Int,   // rank in PTS order (0 = first displayed frame)
        val origOffset: Long,
        val origSize: Int
    )

    /** ptsRank[sampleIdx] = display rank of that sample (0 = earliest PTS). */
    private fun computeSamplePtsRanks(stblKids: List<BufBox>, sampleCount: Int): IntArray {
        /**
         * DTS is rebuilt from the (count, delta) run entries of stts starting at 0; entry i sits
         * at box offset 16 + i*8. Samples not covered by stts get DTS values counting up by 1 from
         * the last total.
         */
        val dts = LongArray(sampleCount)
        run {
            var dtsAcc = 0L
            var idx = 0
            val stts = stblKids.find { it.type == "stts" }
            if (stts != null && stts.data.size >= 16) {
                val e = readU32(stts.data, 12).toInt()
                for (i in 0 until e) {
                    if (idx >= sampleCount) break
                    val base = i * 8
                    if (base + 24 > stts.data.size) break
                    val sc = readU32(stts.data, base + 16).toInt()
                    val sd = readU32(stts.data, base + 20)
                    for (j in 0 until sc) {
                        if (idx >= sampleCount) break
                        dts[idx++] = dtsAcc
                        dtsAcc += sd
                    }
                }
            }
            while (idx < sampleCount) dts[idx++] = dtsAcc++
        }

        val cts = LongArray(sampleCount) // 0 when no ctts box
        run {
            val ctts = stblKids.find { it.type == "ctts" }
            if (ctts != null && ctts.data.size >= 16) {
                // ctts version 1 stores signed offsets, while version 0 is read as unsigned.
                // Samples beyond the ctts entries keep offset 0.
                val version = ctts.data[8].toInt() and 0xFF
                val e = readU32(ctts.data, 12).toInt()
                var idx = 0
                for (i in 0 until e) {
                    if (idx >= sampleCount) break
                    val base = i * 8
                    if (base + 24 > ctts.data.size) break
                    val sc = readU32(ctts.data, base + 16).toInt()
                    val offset = if (version == 1) readI32(ctts.data, base + 20).toLong()
                    else readU32(ctts.data, base + 20)
                    for (j in 0 until sc) {
                        if (idx >= sampleCount) break
                        cts[idx++] = offset
                    }
                }
            }
        }

        /**
         * Display time is DTS plus the ctts offset, and equal times are ordered by decode index so
         * the ranking is deterministic. For example, DTS 0,1,2 with offsets 1,3,0 give times
         * 1,4,2, so order is [0,2,1] and ranks are [0,2,1].
         */
        val order = (0 until sampleCount).sortedWith(Comparator { a, b ->
            val pa = dts[a] + cts[a]
            val pb = dts[b] + cts[b]
            if (pa != pb) pa.compareTo(pb) else a.compareTo(b)
        })
        val ranks = IntArray(sampleCount)
        /**
         * order maps rank to sample index, and this loop inverts it to map sample index to rank.
         */
        for (rank in order.indices) ranks[order[rank]] = rank
        return ranks
    }

    /**
     * sampleCount is the stsz count; sampleLocations may be shorter when the chunk tables describe
     * fewer samples.
     */
    internal data class VideoTrackPlan(val sampleCount: Int, val sampleLocations: List<SampleLoc>)

    /**
     * Uses the first trak whose hdlr type is vide. Tracks lacking mdia, minf or stbl are skipped.
     * Once a video stbl is found, a missing or truncated stsz, stsc or chunk offset table returns
     * null instead of trying later tracks.
     */
    private fun parseVideoTrackPlan(moovBuf: ByteArray): VideoTrackPlan? {
        for (trak in parseBufferBoxes(moovBuf, 8, moovBuf.size)) {
            if (trak.type != "trak") continue
            val trakKids = parseBufferBoxes(trak.data, trak.headerSize, trak.data.size)
            val mdia = trakKids.find { it.type == "mdia" } ?: continue
            val mdiaKids = parseBufferBoxes(mdia.data, mdia.headerSize, mdia.data.size)
            val hdlr = mdiaKids.find { it.type == "hdlr" }
            if (hdlr == null || hdlr.data.size < 20) continue
            // handler_type sits at byte 16 of hdlr, after the 8-byte header, 4 bytes of
            // version/flags and 4 bytes of pre_defined.
            val htype = String(hdlr.data, 16, 4, Charsets.ISO_8859_1)
            if (htype != "vide") continue

            val minf = mdiaKids.find { it.type == "minf" } ?: continue
            val minfKids = parseBufferBoxes(minf.data, minf.headerSize, minf.data.size)
            val stbl = minfKids.find { it.type == "stbl" } ?: continue
            val stblKids = parseBufferBoxes(stbl.data, stbl.headerSize, stbl.data.size)

            val stsz = stblKids.find { it.type == "stsz" } ?: return null

            val stsc = stblKids.find { it.type == "stsc" } ?: return null

            val stco = stblKids.find { it.type == "stco" }
            val co64 = stblKids.find { it.type == "co64" }
            if (stco == null && co64 == null) return null

            if (stsz.data.size < 20 || stsc.data.size < 16) return null
            // In stsz, the default sample size sits at byte 12 and the count at 16, with
            // per-sample sizes from byte 20 when the default is 0. The count is checked against
            // the box length before the table is read.
            val defaultSizeRaw = readU32(stsz.data, 12)
            val numSamplesRaw = readU32(stsz.data, 16)
            if (defaultSizeRaw > Int.MAX_VALUE || numSamplesRaw > Int.MAX_VALUE) return null
            if (defaultSizeRaw == 0L && numSamplesRaw > (stsz.data.size - 20) / 4) return null
            val defaultSize = defaultSizeRaw.toInt()
            val numSamples = numSamplesRaw.toInt()
            if (numSamples <= 0) return VideoTrackPlan(0, emptyList())

            val sampleSizes = IntArray(numSamples) { i ->
                if (defaultSize != 0) defaultSize else readU32(stsz.data, 20 + i * 4).toInt()
            }

            val chunkCount: Int
            val getSamplesInChunk: (Int) -> Int
            val getChunkOffset: (Int) -> Long

            // Chunk offsets come from stco (32-bit entries from byte 16) or co64 (64-bit entries);
            // stco is used if both exist. The entry count must fit within the box.
            if (stco != null) {
                if (stco.data.size < 16) return null
                val count = readU32(stco.data, 12)
                if (count > (stco.data.size - 16) / 4) return null
                chunkCount = count.toInt()
                getChunkOffset = { c -> readU32(stco.data, 16 + c * 4) }
            } else {
                if (co64!!.data.size < 16) return null
                val count = readU32(co64.data, 12)
                if (count > (co64.data.size - 16) / 8) return null
                chunkCount = count.toInt()
                getChunkOffset = { c -> readU64(co64.data, 16 + c * 8) }
            }

            // stsc entries are 12 bytes each; only first_chunk and samples_per_chunk are read.
            data class StscEntry(val firstChunk: Long, val spc: Int)
            val stscCountRaw = readU32(stsc.data, 12)
            if (stscCountRaw > (stsc.data.size - 16) / 12) return null
            val stscCount = stscCountRaw.toInt()
            val stscEntries = (0 until stscCount).map { i ->
                val base = 16 + i * 12
                StscEntry(readU32(stsc.data, base), readU32(stsc.data, base + 4).toInt())
            }
            if (stscEntries.isEmpty()) return null
            // chunkOneIdx is 1-based, like stsc first_chunk, and the last entry whose firstChunk
            // is not above it applies. With entries (1,3) and (5,1), chunks 1 to 4 hold 3 samples
            // and chunk 5 onward holds 1.
            getSamplesInChunk = { chunkOneIdx ->
                var spc = stscEntries[0].spc
                for (e in stscEntries) if (chunkOneIdx >= e.firstChunk) spc = e.spc
                spc
            }

            val sampleLocations = mutableListOf<SampleLoc>()
            val ptsRanks = computeSamplePtsRanks(stblKids, numSamples)
            var sIdx = 0
            // Samples fill chunks in order and lie back to back inside a chunk. Each offset is the
            // chunk offset plus the sizes of earlier samples in that chunk, and assignment stops
            // when samples run out.
            for (c in 1..chunkCount) {
                val spc = getSamplesInChunk(c)
                var currentOffset = getChunkOffset(c - 1)
                for (s in 0 until spc) {
                    if (sIdx >= numSamples) break
                    val origSize = sampleSizes[sIdx]
                    sampleLocations += SampleLoc(sIdx, ptsRanks[sIdx], currentOffset, origSize)
                    currentOffset += origSize.toLong()
                    sIdx++
                }
            }
            return VideoTrackPlan(numSamples, sampleLocations)
        }
        return null
    }

    /** orig-file-offset → cumulative bytes already inserted before that offset. */
    private fun addedBytesBefore(list: List<ShiftPoint>, offset: Long): Long {
        // Binary search for the last ShiftPoint whose origEnd is at or below offset; it returns
        // that point's cumAdded, or 0 if none matches. With points (1100, 34) and (1300, 68),
        // offset 1100 gives 34, 1200 gives 34 and 1000 gives 0. A chunk starting right after a
        // sample therefore moves past that sample's payload.
        var lo = 0
        var hi = list.size - 1
        var ans = 0L
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (list[mid].origEnd <= offset) {
                ans = list[mid].cumAdded
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return ans
    }

    // ── Internal: rebuild moov box recursively with patched sample tables ─────

    private fun buildPatchedMoov(
        origMdatPayloadStart: Long,
        moovBox: DiskBox,
        moovDataBuf: ByteArray,
        dvvCBox: ByteArray,
        isHlg84: Boolean,
        samplePayloadSizes: IntArray,
        shiftPoints: List<ShiftPoint>,
        newMdatPayloadStart: Long
    ): ByteArray {
        // shift is the change in mdat payload start, and each new offset is old + shift + bytes
        // inserted before it. For example, an old start of 40 and new start of 3000, applied to an
        // old offset of 1200 with 34 bytes inserted before it, give 1200 + 2960 + 34 = 4194.
        val shift = newMdatPayloadStart - origMdatPayloadStart
        var videoTrakFound = false

        // Containers are rebuilt from their processed children with fresh size headers, and boxes
        // not named here are returned byte for byte. isVideoTrak is decided per trak and passed
        // down, so only the first video track's stsd and stsz change, while stco/co64 offsets are
        // shifted in every track.
        fun process(box: BufBox, isVideoTrak: Boolean): ByteArray {
            when (box.type) {
                "trak" -> {
                    // Detects the video track as parseVideoTrackPlan does: the first trak whose hdlr
                    // is vide.
                    val kids = parseBufferBoxes(box.data, box.headerSize, box.data.size)
                    val mdiaBox = kids.find { it.type == "mdia" }
                    var isVideo = false
                    if (mdiaBox != null) {
                        val mKids = parseBufferBoxes(mdiaBox.data, mdiaBox.headerSize, mdiaBox.data.size)
                        val hdlrBox = mKids.find { it.type == "hdlr" }
                        if (hdlrBox != null && hdlrBox.data.size >= 20) {
                            isVideo = !videoTrakFound && String(hdlrBox.data, 16, 4, Charsets.ISO_8859_1) == "vide"
                        }
                    }
                    val newKids = kids.map { process(it, isVideo) }
                    if (isVideo) videoTrakFound = true
                    return makeBox("trak", concatBytes(newKids))
                }
                "moov", "mdia", "minf", "stbl" -> {
                    val kids = parseBufferBoxes(box.data, box.headerSize, box.data.size)
                    val newKids = kids.map { process(it, isVideoTrak) }
                    return makeBox(box.type, concatBytes(newKids))
                }
                "stsd" -> {
                    // Entries start at byte 16, after the box header, version/flags and entry
                    // count. For HEVC-type entries of at least 86 bytes, bytes 8 to 86 hold the
                    // fixed visual sample entry fields and children follow. Any existing dvvC,
                    // dvcC or amve child is dropped and the new dvvC appended, plus
                    // DoviRpuGenerator.AMVE_BOX_314_D65 when isHlg84.
                    if (!isVideoTrak || box.data.size < 16) return box.data
                    val entryCount = readU32(box.data, 12).toInt()
                    val entries = mutableListOf<ByteArray>()
                    var cursor = 16
                    for (i in 0 until entryCount) {
                        // Scanning stops at the first entry whose size is under 8 or runs past the
                        // box.
                        if (cursor + 8 > box.data.size) break
                        val szRaw = readU32(box.data, cursor)
                        if (szRaw < 8 || cursor + szRaw > box.data.size) break
                        val sz = szRaw.toInt()
                        val fourcc = String(box.data, cursor + 4, 4, Charsets.ISO_8859_1)
                        val origEntry = box.data.copyOfRange(cursor, cursor + sz)
                        if (fourcc in listOf("hvc1", "hev1", "dvh1", "dvhe") && sz >= 86) {
                            val header = origEntry.copyOfRange(8, 86)
                            val oKids = parseBufferBoxes(origEntry, 86, sz)
                            val newKidsData = mutableListOf<ByteArray>()
                            for (kb in oKids) {
                                if (kb.type in listOf("dvvC", "dvcC", "amve")) continue
                                newKidsData.add(kb.data)
                            }
                            newKidsData.add(dvvCBox)
                            if (isHlg84) newKidsData.add(DoviRpuGenerator.AMVE_BOX_314_D65)
                            val newEntryPayload = concatBytes(listOf(header) + newKidsData)
                            entries.add(makeBox(fourcc, newEntryPayload))
                        } else {
                            entries.add(origEntry)
                        }
                        cursor += sz
                    }
                    // Reuses the version/flags and entry count, so the rebuilt box's size reflects
                    // the new children.
                    val hdr = box.data.copyOfRange(8, 16)
                    return makeBox("stsd", concatBytes(listOf(hdr) + entries))
                }
                "stsz" -> {
                    // Writes an explicit per-sample table with default size 0. It uses
                    // samplePayloadSizes, whose entries already include the appended RPU payloads;
                    // version/flags are kept from the original.
                    if (!isVideoTrak) return box.data
                    val sampleCount = samplePayloadSizes.size
                    val newBuf = ByteArray(12 + sampleCount * 4)
                    System.arraycopy(box.data, 8, newBuf, 0, 12)
                    val bb = ByteBuffer.wrap(newBuf).order(ByteOrder.BIG_ENDIAN)
                    bb.putInt(4, 0)
                    bb.putInt(8, sampleCount)
                    for (i in 0 until sampleCount) {
                        bb.putInt(12 + i * 4, samplePayloadSizes[i])
                    }
                    return makeBox("stsz", newBuf)
                }
                "stco" -> {
                    // Throws instead of reading past the box when the declared entry count exceeds
                    // its length.
                    if (box.data.size < 16 || readU32(box.data, 12) > (box.data.size - 16) / 4) {
                        throw IllegalStateException("MP4 chunk offset table is truncated")
                    }
                    val chunkCount = readU32(box.data, 12).toInt()
                    // Shifted offsets may exceed 4 GiB — promote to co64
                    // when any offset overflows 32 bits.
                    val shifted = LongArray(chunkCount)
                    var maxOffset = 0L
                    for (i in 0 until chunkCount) {
                        val oldOff = readU32(box.data, 16 + i * 4)
                        val newOff = oldOff + shift + addedBytesBefore(shiftPoints, oldOff)
                        shifted[i] = newOff
                        if (newOff > maxOffset) maxOffset = newOff
                    }
                    // Any offset above 32 bits turns the whole table into co64 with 8-byte
                    // entries, growing moov by 4 bytes per chunk. This is one reason
                    // injectDoviIntoMp4 rebuilds moov until its size settles.
                    if (maxOffset > 0xFFFFFFFFL) {
                        val newBuf = ByteArray(8 + chunkCount * 8)
                        System.arraycopy(box.data, 8, newBuf, 0, 8)
                        val bb = ByteBuffer.wrap(newBuf).order(ByteOrder.BIG_ENDIAN)
                        for (i in 0 until chunkCount) bb.putLong(8 + i * 8, shifted[i])
                        return makeBox("co64", newBuf)
                    }
                    val newBuf = ByteArray(8 + chunkCount * 4)
                    System.arraycopy(box.data, 8, newBuf, 0, 8)
                    val bb = ByteBuffer.wrap(newBuf).order(ByteOrder.BIG_ENDIAN)
                    for (i in 0 until chunkCount) bb.putInt(8 + i * 4, shifted[i].toInt())
                    return makeBox("stco", newBuf)
                }
                "co64" -> {
                    // Same bounds check as stco, with 8-byte entries; co64 offsets are shifted but
                    // never narrowed back to stco.
                    if (box.data.size < 16 || readU32(box.data, 12) > (box.data.size - 16) / 8) {
                        throw IllegalStateException("MP4 chunk offset table is truncated")
                    }
                    val chunkCount = readU32(box.data, 12).toInt()
                    val newBuf = ByteArray(8 + chunkCount * 8)
                    System.arraycopy(box.data, 8, newBuf, 0, 8)
                    val bb = ByteBuffer.wrap(newBuf).order(ByteOrder.BIG_ENDIAN)
                    for (i in 0 until chunkCount) {
                        val oldOff = readU64(box.data, 16 + i * 8)
                        val newOff = oldOff + shift + addedBytesBefore(shiftPoints, oldOff)
                        bb.putLong(8 + i * 8, newOff)
                    }
                    return makeBox("co64", newBuf)
                }
                else -> return box.data
            }
        }

        // The root moov is parsed using its original header size, but makeBox rewrites it with an
        // 8-byte header.
        val rootBox = BufBox("moov", 0, moovBox.headerSize, moovDataBuf.size, moovDataBuf)
        return process(rootBox, false)
    }
}
