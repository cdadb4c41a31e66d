/*
 * Hands the preset id and renameText's value, read at call time, to the activity store's rename.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState

internal class RenamePresetWork(
    private val activity: MainActivity,
    private val preset: Preset,
    private val renameText: MutableState<String>,
) {
    operator fun invoke() {
        activity.store.rename(preset.id, renameText.value)
    }
}
