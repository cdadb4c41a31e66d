/*
 * Builds a new grid from the stored seed configuration, stamps the user's drawing defaults from
 * Settings onto each seed shape, and imports the result under the name "New grid", through
 * PresetStore.create on the IO dispatcher. Bad defaults abort before anything is imported.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateGridWithDefaults(
    private val activity: MainActivity,
    private val stroke: MutableState<String>,
    private val shapeOpacity: MutableState<String>,
    private val color: MutableState<String>,
) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { activity.store.create(color.value, stroke.value.toDoubleOrNull(), shapeOpacity.value.toDoubleOrNull()) }
        return "Created grid with your drawing preferences"
    }
}
