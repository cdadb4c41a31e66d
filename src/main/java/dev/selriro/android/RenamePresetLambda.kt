/*
 * Runs RenamePresetWork on the IO dispatcher, then clears renameTarget back on the caller's
 * context and returns a status message.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RenamePresetLambda(
    private val activity: MainActivity,
    private val preset: Preset,
    private val renameText: MutableState<String>,
    private val renameTarget: MutableState<Preset?>,
) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { RenamePresetWork(activity, preset, renameText)() }
        // Skipped if the rename throws, so the target stays set.
        renameTarget.value = null
        return "Renamed preset"
    }
}
