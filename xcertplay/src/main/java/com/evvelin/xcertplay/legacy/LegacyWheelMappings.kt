/*
 * Stores learned wheel bindings, one input per action, as a JSON object in SharedPreferences, and
 * resolves incoming inputs to actions. Each public call reads the whole map, may change it, and
 * writes it back with a synchronous commit. All of this runs under one lock held in the companion
 * object, shared by every instance. Reading is lenient: unreadable, oversized or malformed data
 * gives an empty map, and bad records are skipped. Short inputs with no learned binding fall back
 * to built-in media, call and voice defaults.
 */
package com.evvelin.xcertplay.legacy

import android.content.Context
import android.view.KeyEvent
import org.json.JSONObject

class LegacyWheelMappings(context: Context) {
    private val preferences =
        (context.applicationContext ?: context)
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun resolve(input: LegacyWheelInput): LegacyWheelAction? = synchronized(storageLock) {
        if (!isAssignable(input)) return null
        // A learned binding wins, matched on source, key code and long flag together; the default
        // is used only when no action holds this exact input, even if the default's action is
        // bound to some other key.
        read().entries.firstOrNull { it.value == input }?.key ?: defaultAction(input)
    }

    fun binding(action: LegacyWheelAction): LegacyWheelInput? = synchronized(storageLock) {
        // Returns null when the action is unbound, without consulting the defaults.
        read()[action]
    }

    fun assigned(input: LegacyWheelInput): LegacyWheelAction? = synchronized(storageLock) {
        // Unlike resolve, reports only learned bindings and never the defaults.
        if (!isAssignable(input)) null else read().entries.firstOrNull { it.value == input }?.key
    }

    fun assign(input: LegacyWheelInput, action: LegacyWheelAction) = synchronized(storageLock) {
        require(isAssignable(input)) { "此按键不能用于方控学习" }
        val bindings = read()
        // Dropping both the action's old input and any other action holding this input keeps the
        // map one-to-one: assigning input X to NEXT while VOICE holds X leaves VOICE unbound.
        bindings.entries.removeAll { it.key == action || it.value == input }
        bindings[action] = input
        save(bindings)
    }

    fun clear(action: LegacyWheelAction) = synchronized(storageLock) {
        val bindings = read()
        // No write happens when the action was not bound.
        if (bindings.remove(action) != null) save(bindings)
    }

    fun reset() = synchronized(storageLock) {
        // commit returns false when the write fails, and check turns that into an
        // IllegalStateException.
        check(preferences.edit().remove(BINDINGS).commit()) { "无法重置方控设置，请重试" }
    }

    private fun save(bindings: Map<LegacyWheelAction, LegacyWheelInput>) {
        val json = JSONObject()
        // Entries are written in enum order, each as an object with source, keyCode and longPress
        // under the action's name.
        enumValues<LegacyWheelAction>().forEach { action ->
            bindings[action]?.let { input ->
                json.put(
                    action.name,
                    JSONObject()
                        .put("source", input.source)
                        .put("keyCode", input.keyCode)
                        .put("longPress", input.longPress)
                )
            }
        }
        check(preferences.edit().putString(BINDINGS, json.toString()).commit()) {
            "无法保存方控设置，请重试"
        }
    }

    private fun read(): LinkedHashMap<LegacyWheelAction, LegacyWheelInput> {
        val bindings = LinkedHashMap<LegacyWheelAction, LegacyWheelInput>()
        // A value of another type stored under the key throws ClassCastException and is treated as
        // no bindings.
        val raw = try {
            preferences.getString(BINDINGS, null)
        } catch (_: ClassCastException) {
            null
        }
            ?: return bindings
        // Data over the length limit is ignored entirely rather than parsed.
        if (raw.length > MAX_STORED_CHARACTERS) return bindings
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return bindings
        }
        // Each field must already have the exact JSON type; a missing or mistyped field skips only
        // that action. When two actions store the same input, the one earlier in enum order keeps
        // it.
        enumValues<LegacyWheelAction>().forEach { action ->
            val record = json.optJSONObject(action.name) ?: return@forEach
            val inputSource = record.opt("source") as? String ?: return@forEach
            val inputKeyCode = record.opt("keyCode") as? Int ?: return@forEach
            val longPressValue = record.opt("longPress") as? Boolean ?: return@forEach
            val candidate = LegacyWheelInput(
                source = inputSource,
                keyCode = inputKeyCode,
                longPress = longPressValue
            )
            if (isAssignable(candidate) && candidate !in bindings.values) {
                bindings[action] = candidate
            }
        }
        return bindings
    }

    companion object {
        const val PREFERENCES = "legacy-wheel-controls"
        const val BINDINGS = "bindings-v1"
        private const val MAX_STORED_CHARACTERS = 4096
        /**
         * Held in the companion so that every instance, all using the same preferences file,
         * serializes its read-modify-write steps.
         */
        private val storageLock = Any()
        private val SYSTEM_KEYS = setOf(
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_NOTIFICATION,
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_MUTE,
            KeyEvent.KEYCODE_VOLUME_MUTE,
            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_TV_POWER,
            KeyEvent.KEYCODE_STB_POWER,
            KeyEvent.KEYCODE_AVR_POWER,
            KeyEvent.KEYCODE_BRIGHTNESS_DOWN,
            KeyEvent.KEYCODE_BRIGHTNESS_UP,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP,
            KeyEvent.KEYCODE_SOFT_SLEEP,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT,
            KeyEvent.KEYCODE_ALL_APPS
        )

        /**
         * Accepts only the two listed source strings and key codes above KEYCODE_UNKNOWN up to
         * 0xffff, and rejects system keys; both the tracker and the storage paths filter through
         * this check.
         */
        fun isAssignable(input: LegacyWheelInput): Boolean =
            (input.source == "ANDROID" ||
                input.source == "ECARX") &&
                input.keyCode in KeyEvent.KEYCODE_UNKNOWN + 1..0xffff &&
                input.keyCode !in SYSTEM_KEYS

        private fun defaultAction(input: LegacyWheelInput): LegacyWheelAction? {
            // Defaults cover short presses only, so a long press resolves only through a learned
            // binding.
            if (input.longPress) return null
            return when (input.keyCode) {
                KeyEvent.KEYCODE_MEDIA_NEXT -> LegacyWheelAction.NEXT
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> LegacyWheelAction.PREVIOUS
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // Separate play and pause keys from the non-ANDROID source both map to TOGGLE,
                    // while ANDROID keeps distinct PLAY and PAUSE actions.
                    if (input.source == "ECARX") {
                        LegacyWheelAction.TOGGLE
                    } else {
                        LegacyWheelAction.PLAY
                    }
                }

                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (input.source == "ECARX") {
                        LegacyWheelAction.TOGGLE
                    } else {
                        LegacyWheelAction.PAUSE
                    }
                }

                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                353,
                KeyEvent.KEYCODE_HEADSETHOOK -> LegacyWheelAction.TOGGLE

                KeyEvent.KEYCODE_CALL -> LegacyWheelAction.ANSWER
                KeyEvent.KEYCODE_ENDCALL -> LegacyWheelAction.HANGUP
                KeyEvent.KEYCODE_VOICE_ASSIST,
                KeyEvent.KEYCODE_ASSIST -> LegacyWheelAction.VOICE

                else -> null
            }
        }
    }
}
