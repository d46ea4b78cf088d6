/*
 * Edits the stored media and navigation gains with two sliders.
 */
package com.evvelin.xcertplay.legacy

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

internal object LegacyAudioVolumeDialog {
    /** "保存" writes both gains and then calls onChanged; "取消" leaves them as they were. */
    fun builder(context: Context, settings: SharedPreferences, onChanged: () -> Unit): AlertDialog.Builder {
        // The gains come through LegacyAudioSettings, so a missing or unreadable stored value
        // starts its slider at 100%.
        val current = LegacyAudioSettings.read(settings)
        val density = context.resources.displayMetrics.density
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The padding is given in dp and converted to pixels; at density 2, for example, the
            // sides get 40 px each.
            setPadding((20 * density).toInt(), (8 * density).toInt(), (20 * density).toInt(), 0)
        }
        // Each slider runs from 0 to 100 percent and shows its value in the label above it.
        fun slider(name: String, gain: Float): SeekBar {
            val label = TextView(context).apply { textSize = 16f }
            val bar = SeekBar(context).apply {
                max = 100
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        label.text = "$name：$progress%"
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
                // The gain is rounded to a whole percent, so 0.456 shows as 46 and saving without
                // touching the slider stores 0.46.
                progress = Math.round(gain * 100)
            }
            // A gain of 0 leaves progress unchanged and fires no callback, so the label is set
            // here for every value.
            label.text = "$name：${bar.progress}%"
            body.addView(label)
            body.addView(bar)
            return bar
        }
        // The call order sets the layout order, so the media label and bar sit above the
        // navigation ones.
        val media = slider("媒体音量", current.mediaGain)
        val navigation = slider("导航音量", current.navGain)
        return AlertDialog.Builder(context)
            .setTitle("媒体与导航音量")
            .setView(body)
            .setPositiveButton("保存") { _, _ ->
                settings.edit()
                    .putFloat(LegacyAudioSettings.MEDIA_GAIN_KEY, media.progress / 100f)
                    .putFloat(LegacyAudioSettings.NAV_GAIN_KEY, navigation.progress / 100f)
                    .apply()
                // apply() updates the in-memory preferences at once, so onChanged already reads
                // the new gains.
                onChanged()
            }
            .setNegativeButton("取消", null)
    }
}
