/*
 * Placeholder for the connection screen's icon art, which is not in the tree: one filled circle
 * whose colour tells the kind ("brand", "bluetooth", "wifi", "usb") apart.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class ConnectionGlyph(context: Context, kind: String) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = when (kind) {
            "brand" -> 0xFFC3F278.toInt()
            "bluetooth" -> 0xFF4A90E2.toInt()
            "wifi" -> 0xFF5AC8C8.toInt()
            "usb" -> 0xFFEDC483.toInt()
            else -> 0xFFA3AFB9.toInt()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
