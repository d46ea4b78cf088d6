package com.evvelin.xcertplay.media

/**
 * Maps an AirPlay audio stream, by its audioType and stream type, to the channel it plays on.
 */
internal object AudioChannelMapper {
    data class Selection(val channel: AudioChannel)

    // Stream type 102 is the buffered main-high stream, which carries entertainment audio.
    private const val MAIN_HIGH_AUDIO = 102

    fun map(audioType: String, payloadType: Int, mode: AudioChannelMappingMode): Selection =
        Selection(
            when {
                audioType == "telephony" -> AudioChannel.PHONE
                audioType == "media" || payloadType == MAIN_HIGH_AUDIO -> AudioChannel.MEDIA
                audioType == "speechrecognition" -> AudioChannel.ASSISTANT
                // default, alert and compatibility: prompts that duck the media.
                else -> AudioChannel.NAVIGATION
            },
        )
}
