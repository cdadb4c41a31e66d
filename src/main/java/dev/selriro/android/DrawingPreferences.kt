/*
 * Supplies the freehand drawing style. Defaults come from a bundled asset and user choices from
 * the "settings" preferences.
 */
package dev.selriro.android

import android.content.Context
import kotlinx.serialization.json.jsonObject

object DrawingPreferences {
    fun defaults(context: Context): DrawingStyle {
        // The asset is read and parsed on each call, so `read` reparses it every time.
        val d = json.parseToJsonElement(context.assets.open("drawing-defaults.json").bufferedReader().use { it.readText() }).jsonObject
        return DrawingStyle(d.text("color"), d.number("strokeWidth"), d.number("opacity"))
    }
    fun read(context: Context): DrawingStyle {
        val d = defaults(context); val p = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // All three settings are stored as strings. A missing or unparsable number becomes null
        // and then falls back to the default.
        val color = p.getString("drawingColor", d.color) ?: d.color
        val width = p.getString("drawingWidth", "${d.width}")?.toDoubleOrNull()
        val opacity = p.getString("drawingOpacity", "${d.opacity}")?.toDoubleOrNull()
        // Each field is checked on its own, so one bad value does not discard the others.
        return DrawingStyle(
            if (Regex("#[0-9a-fA-F]{6}").matches(color)) color else d.color,
            if (width == null || width !in 0.0..1000.0) d.width else width,
            if (opacity == null || opacity !in 0.0..1.0) d.opacity else opacity)
    }
    /**
     * Only the three drawing keys are removed. `apply` writes them in the background.
     */
    fun reset(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .remove("drawingColor").remove("drawingWidth").remove("drawingOpacity").apply()
}
