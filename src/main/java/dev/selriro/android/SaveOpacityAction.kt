/*
 * Saves opacity through SetOpacityTask on the IO dispatcher and returns a status message.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveOpacityAction(
    private val activity: MainActivity,
    private val opacity: MutableFloatState
) {
    suspend fun run(): String {
        withContext(Dispatchers.IO) {
            // Reads the float on the IO thread, at save time.
            SetOpacityTask(activity, opacity).run()
        }
        return "Opacity saved"
    }
}
