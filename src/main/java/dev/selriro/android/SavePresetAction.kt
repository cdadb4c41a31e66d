/*
 * Saves a preset on the IO dispatcher, then switches the UI to the Presets page and returns a
 * confirmation.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SavePresetAction(
    private val activity: MainActivity,
    private val presetName: String,
    private val snapshot: String,
    private val page: MutableState<String>
) {
    suspend fun run(): String {
        withContext(Dispatchers.IO) {
            SavePresetTask(activity, presetName, snapshot).run()
        }
        // Runs only after the save completes; a thrown error skips navigation.
        page.value = "Presets"
        return "Saved preset. Activate it when ready."
    }
}
