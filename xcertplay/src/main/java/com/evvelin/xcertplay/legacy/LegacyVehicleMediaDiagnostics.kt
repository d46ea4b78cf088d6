/*
 * Keeps the messages of the vehicle outputs (wheel keys, media centre, cluster navigation) for the
 * diagnostics report. Each activation of the outputs opens a new generation, and messages are kept
 * under the generation they were recorded for. Used on the main thread only.
 */
package com.evvelin.xcertplay.legacy

internal class LegacyVehicleMediaDiagnostics {
    private val generations = LinkedHashMap<Int, ArrayDeque<String>>()
    private var latest = 0
    private var running = false

    /** Starts a generation; only it and the one before it are kept. */
    fun begin(): Int {
        latest++
        running = true
        generations[latest] = ArrayDeque()
        while (generations.size > KEPT_GENERATIONS) generations.remove(generations.keys.first())
        return latest
    }

    /** A message for a generation no longer kept is dropped. Each keeps its newest 40 messages. */
    fun record(generation: Int, message: String) {
        val messages = generations[generation] ?: return
        if (messages.size >= MESSAGES_PER_GENERATION) messages.removeFirst()
        messages.addLast(message)
    }

    fun stop() {
        running = false
    }

    fun report(): String {
        if (generations.isEmpty()) return "车机输出：尚未启动"
        return generations.entries.joinToString("\n") { (generation, messages) ->
            val state = if (generation == latest && running) "运行中" else "已停止"
            (listOf("车机输出 #$generation（$state）") + messages.map { "  $it" }).joinToString("\n")
        }
    }

    private companion object {
        const val KEPT_GENERATIONS = 2
        const val MESSAGES_PER_GENERATION = 40
    }
}
