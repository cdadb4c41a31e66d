/*
 * Runs DeletePresetAction for the preset on the IO dispatcher, then clears deleteTarget and returns
 * a status message.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeletePresetLambda(
    private val activity: MainActivity,
    private val preset: Preset,
    private val deleteTarget: MutableState<Preset?>,
) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { DeletePresetAction(activity, preset)(this) }
        // Reached only if the work returns; an exception leaves the target set.
        deleteTarget.value = null
        return "Deleted preset"
    }
}
