/*
 * Parses an editor snapshot off the main thread, then publishes the result to candidate and
 * preview state and returns a status line with the shape count.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ValidateSnapshotAction(
    private val snapshot: String,
    private val editor: MutableState<String>,
    private val candidate: MutableState<Configuration?>,
    private val preview: MutableState<Configuration?>
) {
    suspend fun run(): String {
        val valid = withContext(Dispatchers.Default) {
            ValidateSnapshot(snapshot).run()
        }
        // Only apply the result if the editor text hasn't changed while parsing.
        if (editor.value == snapshot) {
            candidate.value = valid
            preview.value = valid
        }
        // Returned even when a newer edit caused the parsed result to be discarded.
        return "Valid configuration | ${valid.shapes.size} shapes"
    }
}
