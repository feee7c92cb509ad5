/*
 * Runs the app's launcher activity under Robolectric as if it had been started, renders its window
 * to a PNG and prints the visible texts, so the screen can be inspected without a device. The
 * activity class comes from the package's launch intent. The decor view is then measured, laid out
 * and drawn at a fixed 1080 by 2280 size before the text walk.
 */
package com.jallenex.sdrtohdr

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command: launches the manifest's launcher activity, saves its screen, prints its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), Intent(launch)).setup()
        val root = controller.get().window.decorView
        // The decor view has no real screen behind it, so it gets an exact size and a layout
        // before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2280)
        val bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Resumed: ${controller.get().javaClass.simpleName}; screen saved to target/main-screen.png")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // Skips invisible and gone views together with all of their children.
        if (view.visibility != View.VISIBLE) return
        // Buttons are TextViews too, so their labels print as well.
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
