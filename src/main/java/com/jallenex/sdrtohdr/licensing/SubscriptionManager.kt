package com.jallenex.sdrtohdr.licensing

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import kotlin.math.max

/**
 * JALLENEX License Manager.
 * Token 20 digit yang terdiri dari lima blok 4 digit.
 */
object SubscriptionManager {
    private const val PREFS_NAME = "jallenex_license_prefs"
    private const val KEY_EXPIRY_TIMESTAMP = "license_expiry_time"
    private const val KEY_LAST_CHECK_TIME = "license_last_check"
    private const val KEY_ACTIVATED_TOKEN = "license_token"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Memvalidasi dan mengaktifkan token.
     * 1. Token harus tepat 20 digit angka (karakter lain dibuang).
     * 2. Struktur: [2 digit hari dalam minggu ISO][2 digit tahun][4 digit kandidat tanggal][4 digit kandidat bulan]
     *    [2 digit diabaikan][2 digit durasi hari][2 digit jam][2 digit menit]
     * 3. Selama langganan aktif, token hanya bisa diinput jika sisa masa aktif paling lama 7 hari.
     */
    fun validateAndActivate(context: Context, rawInput: String): ValidationResult {
        // 1. Cek jendela input token (H-7 ke bawah / masa aktif habis)
        if (isSubscriptionActive(context)) {
            val remainingDays = getRemainingDays(context)
            if (remainingDays > 7) {
                return ValidationResult.Error("Masa aktif masih tersisa $remainingDays hari. Token baru hanya bisa diinput mulai H-7 sebelum masa aktif habis!")
            }
        }

        // 2. Bersihkan token input dari karakter non-angka, panjang harus tepat 20
        val cleanToken = rawInput.replace("[^0-9]".toRegex(), "")
        if (cleanToken.length != 20) {
            return ValidationResult.Error("Token salah!")
        }

        // 3. Ekstrak segmen-segmen 4 digit
        val weekYearGroup = cleanToken.substring(0, 4)
        val dayGroup = cleanToken.substring(4, 8)
        val monthGroup = cleanToken.substring(8, 12)
        val durationGroup = cleanToken.substring(12, 16)
        val timeGroupStr = cleanToken.substring(16, 20)

        val isoWeekday = weekYearGroup.substring(0, 2).toIntOrNull() ?: return ValidationResult.Error("Token salah!")
        val yearSuffix = weekYearGroup.substring(2, 4).toIntOrNull() ?: return ValidationResult.Error("Token salah!")
        if (isoWeekday !in 1..7) return ValidationResult.Error("Token salah!")
        val issueYear = yearSuffix + 2000

        // Kumpulkan kandidat tanggal dan bulan dari blok 4 digit masing-masing
        val dayCandidates = extractCandidates(dayGroup, 1, 31)
        if (dayCandidates.isEmpty()) return ValidationResult.Error("Token salah!")
        val monthCandidates = extractCandidates(monthGroup, 1, 12)
        if (monthCandidates.isEmpty()) return ValidationResult.Error("Token salah!")

        val extrDurationDays = durationGroup.substring(2, 4).toIntOrNull() ?: return ValidationResult.Error("Token salah!")
        if (extrDurationDays <= 0) return ValidationResult.Error("Token salah!")

        val extrHour = timeGroupStr.substring(0, 2).toIntOrNull() ?: return ValidationResult.Error("Token salah!")
        val extrMin = timeGroupStr.substring(2, 4).toIntOrNull() ?: return ValidationResult.Error("Token salah!")
        if (extrHour !in 0..23 || extrMin !in 0..59) return ValidationResult.Error("Token salah!")

        // 4. Cari pasangan (bulan, tanggal) yang cocok dengan hari dalam minggu dan paling dekat dengan waktu saat ini
        val currentTimestamp = System.currentTimeMillis()
        val testCal = Calendar.getInstance()
        testCal.isLenient = false // strict date validation

        var issueDay: Int? = null
        var bestMatchScore = Long.MAX_VALUE
        var issueMonth: Int? = null

        for (m in monthCandidates) {
            for (d in dayCandidates) {
                val diff = try {
                    testCal.set(Calendar.YEAR, issueYear)
                    testCal.set(Calendar.MONTH, m - 1)
                    testCal.set(Calendar.DAY_OF_MONTH, d)
                    testCal.set(Calendar.HOUR_OF_DAY, 12)
                    testCal.set(Calendar.MINUTE, 0)
                    testCal.set(Calendar.SECOND, 0)
                    testCal.set(Calendar.MILLISECOND, 0)

                    // Dapatkan hari dalam minggu ISO: 1 = Senin ... 7 = Minggu
                    val testISOWeek = when (testCal.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> 7
                        Calendar.MONDAY -> 1
                        Calendar.TUESDAY -> 2
                        Calendar.WEDNESDAY -> 3
                        Calendar.THURSDAY -> 4
                        Calendar.FRIDAY -> 5
                        Calendar.SATURDAY -> 6
                        else -> 0
                    }
                    if (testISOWeek != isoWeekday) {
                        continue
                    }

                    val candidateDiff = Math.abs(testCal.timeInMillis - currentTimestamp)
                    // Tanggal terbit boleh paling jauh 48 jam di depan waktu saat ini
                    if (testCal.timeInMillis > currentTimestamp + 48 * 60 * 60 * 1000L || candidateDiff >= bestMatchScore) {
                        continue
                    }
                    candidateDiff
                } catch (e: Exception) {
                    continue
                }
                issueDay = d
                issueMonth = m
                bestMatchScore = diff
            }
        }

        val matchedDay = issueDay
        val matchedMonth = issueMonth
        if (matchedDay == null || matchedMonth == null) {
            return ValidationResult.Error("Token salah!")
        }

        // 5. Token berlaku hingga jam:menit token pada tanggal terbitnya
        val expiryTargetCal = Calendar.getInstance()
        expiryTargetCal.set(issueYear, matchedMonth - 1, matchedDay, extrHour, extrMin, 59)
        expiryTargetCal.set(Calendar.MILLISECOND, 999)

        // Jika waktu saat ini sudah melebihi masa berlaku token, tolak token
        if (currentTimestamp > expiryTargetCal.timeInMillis) {
            return ValidationResult.Error("Token salah!")
        }

        // Penyesuaian masa berlaku/expiry baru = current_expiry + jumlah hari tambahan
        val finalExpiryCal: Calendar
        if (isSubscriptionActive(context)) {
            // Tambahkan durasi token baru ke akhir waktu langganan lama yang masih aktif
            val oldExpiryCalLong = getPrefs(context).getLong(KEY_EXPIRY_TIMESTAMP, 0L)
            val baseTime = max(oldExpiryCalLong, currentTimestamp)
            finalExpiryCal = Calendar.getInstance()
            finalExpiryCal.setTimeInMillis(baseTime)
            finalExpiryCal.add(Calendar.DAY_OF_YEAR, extrDurationDays)

            // Gunakan jam dan menit dari token
            finalExpiryCal.set(Calendar.HOUR_OF_DAY, extrHour)
            finalExpiryCal.set(Calendar.MINUTE, extrMin)
            finalExpiryCal.set(Calendar.SECOND, 0)
            finalExpiryCal.set(Calendar.MILLISECOND, 0)
        } else {
            // Berlaku sejak tanggal terbit token, kemudian ditambah sejumlah hari durasi tersebut
            finalExpiryCal = Calendar.getInstance()
            finalExpiryCal.set(issueYear, matchedMonth - 1, matchedDay, extrHour, extrMin, 0)
            finalExpiryCal.set(Calendar.MILLISECOND, 0)

            finalExpiryCal.add(Calendar.DAY_OF_YEAR, extrDurationDays)
        }

        val finalExpiryTimestamp = finalExpiryCal.timeInMillis

        // Final check: expiry timestamp tidak boleh sudah lewat
        if (currentTimestamp >= finalExpiryTimestamp) {
            return ValidationResult.Error("Token salah!")
        }

        // Simpan langganan baru ke preferensi
        getPrefs(context).edit()
            .putLong(KEY_EXPIRY_TIMESTAMP, finalExpiryTimestamp)
            .putLong(KEY_LAST_CHECK_TIME, currentTimestamp)
            .putString(KEY_ACTIVATED_TOKEN, cleanToken)
            .apply()

        return ValidationResult.Success(finalExpiryTimestamp, extrDurationDays)
    }

    /**
     * Mengekstrak kandidat-kandidat 2-digit bilangan valid dari blok string 4-digit menggunakan sliding window
     */
    private fun extractCandidates(block: String, min: Int, max: Int): List<Int> {
        val candidates = mutableListOf<Int>()
        if (block.length < 4) return candidates

        val win1 = block.substring(0, 2).toIntOrNull()
        if (win1 != null && win1 in min..max && !candidates.contains(win1)) {
            candidates.add(win1)
        }
        val win2 = block.substring(1, 3).toIntOrNull()
        if (win2 != null && win2 in min..max && !candidates.contains(win2)) {
            candidates.add(win2)
        }
        val win3 = block.substring(2, 4).toIntOrNull()
        if (win3 != null && win3 in min..max && !candidates.contains(win3)) {
            candidates.add(win3)
        }
        return candidates
    }

    fun isSubscriptionActive(context: Context): Boolean {
        val prefs = getPrefs(context)
        val expiry = prefs.getLong(KEY_EXPIRY_TIMESTAMP, 0L)
        if (expiry <= 0L) return false

        val currentTimestamp = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_TIME, 0L)

        // Waktu melompat mundur/bypass (misal user mengubah manual ke tanggal sebelum H)
        val leeway = 15 * 60 * 1000L
        if (currentTimestamp < lastCheck - leeway) {
            return false
        }

        // Update last check time
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, currentTimestamp).apply()

        return currentTimestamp < expiry
    }

    fun getRemainingDays(context: Context): Int {
        val prefs = getPrefs(context)
        val expiry = prefs.getLong(KEY_EXPIRY_TIMESTAMP, 0L)
        if (expiry <= 0L) return 0

        val now = System.currentTimeMillis()
        if (now >= expiry) return 0

        val diffDays = ((expiry - now) / (24.0 * 60.0 * 60.0 * 1000.0)).toInt()
        return if (diffDays <= 0) 1 else diffDays
    }

    fun getExpiryFormatted(context: Context): String {
        val prefs = getPrefs(context)
        val expiry = prefs.getLong(KEY_EXPIRY_TIMESTAMP, 0L)
        if (expiry <= 0L) return "-"

        val cal = Calendar.getInstance()
        cal.setTimeInMillis(expiry)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val month = cal.get(Calendar.MONTH) + 1
        val year = cal.get(Calendar.YEAR)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)

        return String.format("%02d/%02d/%04d %02d:%02d WIB", day, month, year, hour, minute)
    }

    sealed class ValidationResult {
        data class Success(val expiryMillis: Long, val durationDays: Int) : ValidationResult()
        data class Error(val message: String) : ValidationResult()
    }
}
