/*
 * Reads a file's text into the editor off the main thread, drops any previous candidate and
 * switches the page to import.
 */
package dev.selriro.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportFileLambda(
    private val activity: MainActivity,
    private val uri: Uri,
    private val editor: MutableState<String>,
    private val candidate: MutableState<Configuration?>,
    private val page: MutableState<String>,
) {
    suspend operator fun invoke(): String {
        // Only the read runs on IO; the state assignments happen back on the caller's context.
        editor.value = withContext(Dispatchers.IO) { ImportFileWork(activity, uri)() }
        candidate.value = null
        page.value = "Import JSON"
        return "File loaded. Validate to preview."
    }
}
