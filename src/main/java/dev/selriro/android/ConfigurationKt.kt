/*
 * Holds the strict parser, the set of allowed shape types and the fallback readers that
 * `Configuration` and the drawing code share.
 */
@file:JvmName("ConfigurationKt")

package dev.selriro.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

val json = Json {
    isLenient = false
    allowSpecialFloatingPointValues = false
}

val shapeTypes = setOf("horizontalLine", "verticalLine", "diagonalLine", "line", "circle", "ellipse", "rectangle", "crosshair", "point")

/**
 * `doubleOrNull` also reads numeric strings and non-primitives yield the fallback, so these
 * readers assume `parse` has already rejected bad types.
 */
fun JsonObject.number(key: String, fallback: Double = 0.0): Double =
    (this[key] as? JsonPrimitive)?.doubleOrNull ?: fallback

fun JsonObject.text(key: String, fallback: String = "") =
    (this[key] as? JsonPrimitive)?.content ?: fallback

/**
 * A missing or non-boolean value counts as enabled.
 */
fun JsonObject.flag(key: String, fallback: Boolean = true) =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: fallback
