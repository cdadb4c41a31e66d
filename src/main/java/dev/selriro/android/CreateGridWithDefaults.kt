/*
 * Builds a new grid from the stored seed configuration, stamps the user's drawing defaults from
 * Settings onto each seed shape, and imports the result under the name "New grid". Store reads and
 * writes run on the IO dispatcher. Validation happens between them, so bad defaults abort before
 * anything is imported.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CreateGridWithDefaults(
    private val activity: MainActivity,
    private val stroke: MutableState<String>,
    private val shapeOpacity: MutableState<String>,
    private val color: MutableState<String>,
) {
    suspend operator fun invoke(): String {
        val seed = withContext(Dispatchers.IO) { Configuration.parse(activity.store.seed()) }
        val width = stroke.value.toDoubleOrNull()
        val alpha = shapeOpacity.value.toDoubleOrNull()
        // Color needs "#" plus six hex digits, stroke 0 to 1000 and opacity 0 to 1, inclusive.
        // Unparseable numbers become null and fail here, so stroke "abc" throws
        // IllegalArgumentException.
        require(color.value.matches(Regex("#[0-9a-fA-F]{6}")) && width != null && width in 0.0..1000.0 && alpha != null && alpha in 0.0..1.0) {
            "Correct drawing defaults in Settings"
        }
        // Map plus lets right-hand entries win, so each shape's own values are overridden and fill
        // opacity becomes 0.
        val config = JsonObject(
            seed.source + ("shapes" to JsonArray(seed.shapes.map { shape ->
                JsonObject(
                    shape + mapOf(
                        "color" to JsonPrimitive(color.value),
                        "strokeWidth" to JsonPrimitive(width),
                        "opacity" to JsonPrimitive(alpha),
                        "fillOpacity" to JsonPrimitive(0)
                    )
                )
            })),
        )
        withContext(Dispatchers.IO) { activity.store.import_("New grid", config.toString()) }
        return "Created grid with your drawing preferences"
    }
}
