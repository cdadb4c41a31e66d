/*
 * Validates a JSON grid configuration and wraps the accepted tree in `Configuration`, which reads
 * shapes, global settings and draw order from it. `parse` checks the root keys, then checks each
 * shape in turn, and stops at the first problem with an error that names the shape's index. The
 * constructor does not validate anything, so callers go through `parse`. Accessors rely on the
 * lenient readers in ConfigurationKt, so missing optional keys fall back to defaults.
 */
package dev.selriro.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

data class Configuration(val source: JsonObject) {
    val shapes: List<JsonObject> = source.getValue("shapes").jsonArray.map { it.jsonObject }
    /**
     * `sortedBy` is stable, so shapes on the same layer keep their array order, and a shape with
     * no layer sorts as 0.
     */
    val ordered: List<JsonObject> = shapes.sortedBy { it.number("layer") }
    val enabled get() = source.flag("enabled")
    val opacity get() = source.number("globalOpacity", 1.0)
    /**
     * Returns 0 whenever the global flag is off, and counts a shape with no `enabled` key as
     * active because `flag` defaults to true.
     */
    val activeCount get() = if (!enabled) 0 else shapes.count { it.flag("enabled") }

    /**
     * Writes the original `source` tree, so keys that validation ignores are written back
     * unchanged.
     */
    fun encode(): String = Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), source)

    companion object {
        fun parse(text: String): Configuration {
            val root = json.parseToJsonElement(text) as? JsonObject ?: error("Configuration must be a JSON object")
            // Because min and max are both 1.0, `schemaVersion` must be present and exactly 1.
            root.parseNumeric("schemaVersion", 1.0, 1.0, required = true)
            root.parseBoolean("enabled")
            root.parseNumeric("globalOpacity", 0.0, 1.0)
            val shapes = root["shapes"] as? JsonArray ?: error("shapes must be an array")
            // `add` returns false for an ID that is already in the set, which is how duplicates
            // are detected.
            val ids = linkedSetOf<String>()
            // Any exception from a shape is rethrown with a prefix, so a failure in the third
            // shape reads "shapes/2: …".
            shapes.forEachIndexed { index, value ->
                try {
                    val shape = value as? JsonObject ?: error("Shape must be an object")
                    listOf("id", "type", "name").forEach {
                        // "name" is optional; "id" and "type" are required
                        if (it !in shape && it == "name") return@forEach
                        val p = shape[it] as? JsonPrimitive
                        require(p != null && p.isString && p.content.isNotEmpty()) { "$it must be a nonempty string" }
                    }
                    require(ids.add(shape.text("id"))) { "Duplicate shape ID ${shape.text("id")}" }
                    require(shape.text("type") in shapeTypes) { "Unsupported type ${shape.text("type")}" }
                    shape.parseBoolean("enabled")
                    shape.parseColor("color")
                    // `parseColor` lets an explicit null through, so this line makes `color`
                    // optional but never null. `fillColor` may still be null.
                    require(shape["color"] != JsonNull) { "color cannot be null" }
                    shape.parseColor("fillColor")
                    // Coordinates must lie in ±10000. Only shapes of type `line` must also have
                    // all four endpoint keys.
                    listOf("x", "y", "x1", "y1", "x2", "y2").forEach { shape.parseNumeric(it, -10000.0, 10000.0, shape.text("type") == "line" && it in listOf("x1", "y1", "x2", "y2")) }
                    listOf("radius", "width", "height").forEach { shape.parseNumeric(it, 0.0, 10000.0) }
                    listOf("opacity", "fillOpacity").forEach { shape.parseNumeric(it, 0.0, 1.0) }
                    shape.parseNumeric("strokeWidth", 0.0, 1000.0)
                    shape.parseNumeric("rotation", -360000.0, 360000.0)
                    shape.parseNumeric("layer", -1_000_000_000.0, 1_000_000_000.0)
                    // Every dash length must be a non-string number greater than 0 and at most
                    // 10000. An empty array passes.
                    if ("dashPattern" in shape) (shape["dashPattern"] as? JsonArray ?: error("dashPattern must be an array")).forEach {
                        val d = (it as? JsonPrimitive)?.takeUnless { p -> p.isString }?.doubleOrNull
                        require(d != null && d > 0 && d <= 10000) { "dash lengths must be positive numbers <=10000" }
                    }
                } catch (e: Exception) { error("shapes/$index: ${e.message}") }
            }
            // The validated root is wrapped as it is, without a copy or normalisation.
            return Configuration(root)
        }

        // An absent key returns silently unless `required` is set. Strings are rejected even when
        // they look numeric, and JSON null fails too because it has no double value. For range
        // 0..1, the value 0.5 passes while "0.5" and 1.2 fail.
        private fun JsonObject.parseNumeric(key: String, min: Double, max: Double, required: Boolean = false) {
            val value = this[key] ?: if (required) throw IllegalArgumentException("$key is required") else return
            val n = (value as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
            require(n != null && n.isFinite() && n in min..max) { "$key must be a number in $min..$max" }
        }
        private fun JsonObject.parseBoolean(key: String) {
            // A string such as "true" is rejected even though `booleanOrNull` would read it,
            // because only the JSON literals true and false are accepted.
            if (key in this) require((this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull != null) { "$key must be boolean" }
        }
        private fun JsonObject.parseColor(key: String) {
            // An absent or null value is allowed. Otherwise the whole string must be "#" followed
            // by six hex digits, so "#00ff00" passes and "#0f0" fails.
            if (key in this && this[key] != JsonNull) require((this[key] as? JsonPrimitive)?.isString == true && Regex("#[0-9a-fA-F]{6}").matches((this[key] as JsonPrimitive).content)) { "$key must be #RRGGBB" }
        }
    }
}
