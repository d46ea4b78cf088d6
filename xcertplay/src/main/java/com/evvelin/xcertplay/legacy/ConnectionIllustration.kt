/*
 * Placeholder for the hero illustration, which is not in the tree: one filled rounded rectangle
 * (the phone) whose colour tells wireless from USB and waiting from connected.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class ConnectionIllustration(context: Context) : View(context) {
    var isUsb = false
    var isConnected = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        paint.color = when {
            isUsb && isConnected -> 0xFF7FD67F.toInt()
            isUsb -> 0xFFEDC483.toInt()
            isConnected -> 0xFFC3F278.toInt()
            else -> 0xFF4A90E2.toInt()
        }
        // A phone shape: half as wide as tall, centred, filling 80% of the height.
        val phoneHeight = height * 0.8f
        val phoneWidth = minOf(width.toFloat(), phoneHeight / 2f)
        bounds.set((width - phoneWidth) / 2f, (height - phoneHeight) / 2f, (width + phoneWidth) / 2f, (height + phoneHeight) / 2f)
        canvas.drawRoundRect(bounds, phoneWidth / 6f, phoneWidth / 6f, paint)
    }
}
