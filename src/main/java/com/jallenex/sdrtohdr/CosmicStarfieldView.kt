package com.jallenex.sdrtohdr

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.random.Random

/**
 * Latar kosmik: bintang-bintang kecil yang terus bergerak pelan ke bawah.
 */
class CosmicStarfieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private class Star(var x: Float, var y: Float, val radius: Float, val speed: Float)

    private val random = Random(7)
    private val stars = List(STAR_COUNT) {
        Star(random.nextFloat(), random.nextFloat(), 1f + random.nextFloat() * 2f, 0.0005f + random.nextFloat() * 0.002f)
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.text_primary) }

    init {
        setBackgroundResource(R.drawable.bg_cosmic_canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (star in stars) {
            star.y = (star.y + star.speed) % 1f
            paint.alpha = (120 + 135 * star.speed / 0.0025f).toInt().coerceAtMost(255)
            canvas.drawCircle(star.x * width, star.y * height, star.radius, paint)
        }
        postInvalidateOnAnimation()
    }

    private companion object {
        const val STAR_COUNT = 90
    }
}
