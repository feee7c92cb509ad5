/*
 * Checks the result screen after a DOLBY_VISION_81 conversion. A 4096-byte file goes into the
 * app's external Movies folder, and its path and the mode name are passed as the launch intent's
 * extras. The tests compare the shown name, details, folder and badge with string resources. They
 * also follow the play and share buttons to the content Uri that both hand out through
 * FileProvider.
 */
package com.jallenex.sdrtohdr

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.jallenex.sdrtohdr.hdr.HdrVideoConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private val app = RuntimeEnvironment.getApplication().also {
        // FileProvider caches its roots across tests, and each test has its own external folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    /**
     * mkdirs makes sure the Movies folder exists before writeBytes needs it.
     */
    private val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip_DV81.mp4").apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(4096))
    }
    /**
     * The mode travels as the enum constant's name string, so the activity has to map it back by
     * name.
     */
    private val activity = Robolectric.buildActivity(ResultActivity::class.java, Intent(app, ResultActivity::class.java)
        .putExtra(ResultActivity.EXTRA_OUTPUT_PATH, file.absolutePath)
        .putExtra(ResultActivity.EXTRA_MODE, HdrVideoConverter.Mode.DOLBY_VISION_81.name)).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun showsTheFileAndTheMode() {
        assertEquals("clip_DV81.mp4", text(R.id.tvOutputFileName))
        // The details text must end with the mode's badge string, and whatever comes before it is
        // not checked.
        assertTrue(text(R.id.tvOutputFileDetails).endsWith(activity.getString(R.string.badge_dv81_text)))
        // The location line is the file_saved_location format filled with the file's folder path.
        assertEquals(activity.getString(R.string.file_saved_location, file.parent), text(R.id.tvSavedLocation))
        assertEquals(activity.getString(R.string.badge_dv81_text), text(R.id.tvHdrBadge))
    }

    @Test
    fun playAndShareHandTheProviderUriOn() {
        activity.findViewById<View>(R.id.btnPlayVideo)!!.performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/mp4", play.type)
        assertEquals("content", play.data!!.scheme)
        // The Uri must be a content Uri under this authority, so a plain file Uri fails the scheme
        // check.
        assertEquals("com.jallenex.sdrtohdr.fileprovider", play.data!!.authority)

        activity.findViewById<View>(R.id.btnShareVideo)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent as its EXTRA_INTENT extra.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(play.data, send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun convertAnotherFinishes() {
        activity.findViewById<View>(R.id.btnConvertAnother)!!.performClick()
        // Only finishing is checked, and no follow-up activity is expected.
        assertTrue(activity.isFinishing)
    }
}
