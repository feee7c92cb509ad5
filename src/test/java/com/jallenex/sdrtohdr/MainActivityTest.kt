/*
 * Drives the converter's main screen under Robolectric, and each test starts from a freshly set-up
 * activity because JUnit creates a new test instance, and so a new activity, for every test
 * method. The tests read widget texts through the decor view and compare them with string
 * resources or with the mode enum's resource ids. They follow the picker, the toast, the dialog
 * and outgoing intents through Robolectric shadows.
 */
package com.jallenex.sdrtohdr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.jallenex.sdrtohdr.hdr.HdrVideoConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so listeners and the initial
     * selection are in place before any click.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.window.decorView

    /**
     * A missing id fails with a NullPointerException rather than a false assertion.
     */
    private fun text(id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun opensLockedWithHdrChosen() {
        assertTrue(text(R.id.tvSubscriptionBadge).startsWith("Terkunci"))
        assertTrue(root.findViewById<android.widget.RadioButton>(R.id.rbHdr)!!.isChecked)
        assertEquals(activity.getString(R.string.btn_convert_hdr), text(R.id.btnConvert))
        assertEquals(activity.getString(R.string.no_video_selected), text(R.id.tvVideoName))
    }

    @Test
    fun choosingDolbyVision81UpdatesTextsAndUnchecksOthers() {
        // performClick goes through the radio button's listener, so the texts below change only if
        // the activity reacts to the click itself.
        root.findViewById<View>(R.id.rbDolbyVision81)!!.performClick()
        val mode = HdrVideoConverter.Mode.DOLBY_VISION_81
        assertEquals(activity.getString(mode.descRes), text(R.id.tvModeDesc))
        assertEquals(activity.getString(mode.buttonRes), text(R.id.btnConvert))
        assertEquals(activity.getString(mode.badgeRes), text(R.id.tvCosmicBadge))
        // Each of the other three mode buttons is checked on its own, so a selection that leaves
        // two buttons checked fails here.
        for (id in listOf(R.id.rbHdr, R.id.rbHdr10Plus, R.id.rbDolbyVision)) {
            assertFalse(root.findViewById<android.widget.RadioButton>(id)!!.isChecked)
        }
    }

    @Test
    fun convertWithoutVideoShowsPrompt() {
        root.findViewById<View>(R.id.btnConvert)!!.performClick()
        assertEquals(activity.getString(R.string.select_video_prompt), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedVideoShownThenConvertWithoutSubscriptionAsksForToken() {
        // A real 2048-byte file in the cache dir gives the file Uri a name and content for the
        // activity to read.
        val video = File(activity.cacheDir, "holiday.mp4").apply { writeBytes(ByteArray(2048)) }
        root.findViewById<View>(R.id.btnSelectVideo)!!.performClick()
        // This is null unless the select button started the picker for a result.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds the picker's own request intent back with RESULT_OK, so the result reaches the
        // activity under the request code it used.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        assertEquals("holiday.mp4", text(R.id.tvVideoName))

        root.findViewById<View>(R.id.btnConvert)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // No token has been typed, so this submits an empty field and expects the error text.
        dialog.findViewById<View>(R.id.btnSubmitToken)!!.performClick()
        assertEquals("Token salah!", dialog.findViewById<TextView>(R.id.tvErrorMessage)!!.text.toString())

        // The buy button must open a view intent whose host is wa.me.
        dialog.findViewById<View>(R.id.btnBuyWhatsApp)!!.performClick()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, buy.action)
        assertEquals("wa.me", buy.data!!.host)
    }
}
