/*
 * The preset library that PresetStore decodes and encodes: the presets, the active preset's id,
 * the global enable flag and the requested window opacity.
 */
package dev.selriro.android

data class Library(val presets: List<Preset> = emptyList(), val activeId: String? = null, val enabled: Boolean = true, val opacity: Float = 1f) {
    val active: Preset? get() = presets.firstOrNull { it.id == activeId }
    val activeShapes: Int get() = active?.configuration?.activeCount ?: 0
}
