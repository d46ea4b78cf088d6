/*
 * Lists the steering-wheel actions a key can trigger, each with a display label.
 */
package com.evvelin.xcertplay.legacy

enum class LegacyWheelAction(val label: String) {
    VOICE("语音助手"),
    PREVIOUS("上一首"),
    NEXT("下一首"),
    ANSWER("接听电话"),
    HANGUP("挂断电话"),
    PAUSE("暂停"),
    PLAY("播放"),
    TOGGLE("播放 / 暂停"),
    VOLUME_UP("音量＋"),
    VOLUME_DOWN("音量－")
}
