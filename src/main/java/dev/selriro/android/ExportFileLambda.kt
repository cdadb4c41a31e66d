/*
 * Runs ExportFileWork on the IO dispatcher and returns a status message once the write finishes; a
 * failed write propagates instead of returning.
 */
package dev.selriro.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportFileLambda(
    private val activity: MainActivity,
    private val uri: Uri,
    private val exportText: MutableState<String>,
) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { ExportFileWork(activity, uri, exportText)() }
        return "Configuration exported"
    }
}
