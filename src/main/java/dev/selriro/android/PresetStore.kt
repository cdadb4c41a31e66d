/*
 * Keeps a preset library in an app-private JSON file, exposes it through a state flow, and copies
 * each successful write to a recovery file. Construction reads the main file and falls back to the
 * recovery copy when decoding fails, recording the failure in error. Every mutation goes through
 * update, which encodes the transformed library and decodes it again to check it. It then
 * atomically replaces the main file and only afterwards publishes the new state. The companion
 * hands out one shared instance built on the application context.
 */
package dev.selriro.android

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class PresetStore(private val context: Context) {
    /**
     * Starts from Library()'s defaults until init replaces it with decoded file content.
     */
    val state = MutableStateFlow(Library())
    /**
     * Holds the last load or recovery-snapshot message; a successful update clears it before the
     * snapshot is written.
     */
    var error = ""
        private set
    private val file = File(context.filesDir, "presets.json")
    private val recovery = File(context.filesDir, "presets-last-valid.json")

    init {
        try {
            // A missing file leaves the default library with no error.
            if (file.exists()) state.value = decode(file.readText())
        } catch (e: Exception) {
            error = "Library read failed: ${e.message}"
            // If the recovery copy also fails, state keeps its default and only the first message
            // remains.
            try { state.value = decode(recovery.readText()); error += "; recovered last valid library" } catch (_: Exception) {}
        }
    }

    private fun decode(text: String): Library {
        val o = json.parseToJsonElement(text).jsonObject
        // Only stateVersion 1 is accepted.
        require(o.number("stateVersion") == 1.0) { "Unsupported library version" }
        val ids = mutableSetOf<String>()
        val presets = o.getValue("presets").jsonArray.map {
            val p = it.jsonObject
            // ids.add returns false for a repeated ID, so a duplicate or blank ID rejects the
            // whole library.
            require(!p.text("id").isBlank() && ids.add(p.text("id"))) { "Invalid preset ID" }
            require(p.text("name").isNotBlank()) { "Missing preset name" }
            // The configuration element is turned back into text and parsed, so one invalid
            // configuration fails the whole decode.
            Preset(p.text("id"), p.text("name"), p.text("created"), p.text("modified"), Configuration.parse(p.getValue("configuration").toString()))
        }
        // An absent key and an explicit JSON null both mean no active preset.
        val active = o["activeId"]?.takeUnless { it == JsonNull }?.jsonPrimitive?.content
        require(active == null || ids.contains(active)) { "Missing active preset" }
        val opacity = o.number("opacity", 1.0)
        // NaN, infinity and values outside 0..1, such as 1.5, are rejected.
        require(opacity.isFinite() && opacity in 0.0..1.0) { "Opacity must be in 0..1" }
        return Library(presets, active, o.flag("enabled"), opacity.toFloat())
    }

    private fun encode(s: Library): String = buildJsonObject {
        put("stateVersion", 1); put("activeId", s.activeId?.let { JsonPrimitive(it) } ?: JsonNull); put("enabled", s.enabled); put("opacity", s.opacity)
        putJsonArray("presets") { s.presets.forEach { add(buildJsonObject { put("id", it.id); put("name", it.name); put("created", it.created); put("modified", it.modified); put("configuration", it.configuration.source) }) } }
    }.toString()

    // Writes to a synced temporary file first, then atomically replaces the target.
    private fun atomicWrite(target: File, text: String) {
        // Creating the temporary file in filesDir keeps it on the target's filesystem, which an
        // atomic move needs.
        val temp = File.createTempFile(target.name, ".tmp", context.filesDir)
        try {
            // Syncing forces the bytes to storage before the rename, so the target is never
            // replaced by data that was not yet written.
            temp.outputStream().use { stream -> stream.write(text.toByteArray()); stream.fd.sync() }
            // After a successful move the temporary path no longer exists, so the finally delete
            // only removes leftovers from a failed write.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temp.delete() }
    }

    /**
     * Serialises updates so two transforms never start from the same state and overwrite each
     * other's result.
     */
    @Synchronized
    fun update(transform: (Library) -> Library) {
        // The encoded text is decoded again so that an invalid library is never written.
        val next = transform(state.value); val text = encode(next); decode(text); atomicWrite(file, text); state.value = next; error = ""
        // A failed snapshot is only reported, because the main file already holds the new library.
        try { atomicWrite(recovery, text) } catch (e: Exception) { error = "Recovery snapshot: ${e.message}" }
    }
    /**
     * The text is parsed before the name is checked, so bad text fails first; returns the new
     * preset's random ID.
     */
    fun import(name: String, text: String): String { val c = Configuration.parse(text); require(name.isNotBlank()) { "Enter a preset name" }
        val id = UUID.randomUUID().toString(); val date = Instant.now().toString(); update { it.copy(presets = it.presets + Preset(id, name.trim(), date, date, c)) }; return id }
    /**
     * An unknown ID throws, leaving the library untouched.
     */
    fun activate(id: String) = update { require(it.presets.any { p -> p.id == id }) { "Unknown preset" }; it.copy(activeId = id) }
    fun rename(id: String, name: String) = update { require(name.isNotBlank()) { "Enter a preset name" }; it.copy(presets = it.presets.map { p -> if (p.id == id) p.copy(name = name.trim(), modified = Instant.now().toString()) else p }) }
    /**
     * Deleting the active preset clears activeId, so decoding's active-preset check still passes.
     */
    fun delete(id: String) = update { val list = it.presets.filterNot { p -> p.id == id }; it.copy(presets = list, activeId = if (it.activeId == id) null else it.activeId) }
    /**
     * With no active preset indexOfFirst gives -1, so activation starts at index 0; from index 2
     * of 3, the modulo wraps back to 0.
     */
    fun next() { val s = state.value; if (s.presets.isEmpty()) return; val i = s.presets.indexOfFirst { it.id == s.activeId }; activate(s.presets[(i + 1) % s.presets.size].id) }
    /**
     * Returns the bundled default text without adding it to the library.
     */
    fun seed(): String = context.assets.open("default.json").bufferedReader().use { it.readText() }

    /**
     * Builds a grid from the seed configuration with these drawing values on each seed shape and
     * imports it as "New grid"; returns the new preset's ID.
     */
    fun create(color: String, strokeWidth: Number?, opacity: Number?): String {
        val seed = Configuration.parse(seed())
        val width = strokeWidth?.toDouble()
        val alpha = opacity?.toDouble()
        // Color needs "#" plus six hex digits, stroke 0 to 1000 and opacity 0 to 1, inclusive.
        // Unparseable numbers become null and fail here, so stroke "abc" throws
        // IllegalArgumentException.
        require(color.matches(Regex("#[0-9a-fA-F]{6}")) && width != null && width in 0.0..1000.0 && alpha != null && alpha in 0.0..1.0) {
            "Correct drawing defaults in Settings"
        }
        // Map plus lets right-hand entries win, so each shape's own values are overridden and fill
        // opacity becomes 0.
        val config = JsonObject(
            seed.source + ("shapes" to JsonArray(seed.shapes.map { shape ->
                JsonObject(
                    shape + mapOf(
                        "color" to JsonPrimitive(color),
                        "strokeWidth" to JsonPrimitive(strokeWidth),
                        "opacity" to JsonPrimitive(opacity),
                        "fillOpacity" to JsonPrimitive(0)
                    )
                )
            })),
        )
        return import("New grid", config.toString())
    }
    fun setEnabled(enabled: Boolean) = update { it.copy(enabled = enabled) }
    fun setOpacity(opacity: Float) = update { it.copy(opacity = opacity) }
    fun exportJson(id: String): String = (state.value.presets.firstOrNull { it.id == id } ?: error("Unknown preset")).configuration.encode()

    companion object {
        @Volatile private var instance: PresetStore? = null
        /**
         * Checks the volatile field again inside the lock, so concurrent first calls build only
         * one store.
         */
        fun get(context: Context): PresetStore = instance ?: synchronized(this) { instance ?: PresetStore(context.applicationContext).also { instance = it } }
    }
}
