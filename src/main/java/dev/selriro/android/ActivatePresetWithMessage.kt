/*
 * Activates the preset by id on the IO dispatcher, then returns a confirmation naming that preset.
 */
package dev.selriro.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivatePresetWithMessage(private val preset: Preset, private val activity: MainActivity) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { activity.store.activate(preset.id) }
        return "Activated ${preset.name}"
    }
}
