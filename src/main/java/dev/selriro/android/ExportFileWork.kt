/*
 * Writes the export text as UTF-8 bytes to the given URI through the activity's content resolver.
 */
package dev.selriro.android

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ExportFileWork(
    private val activity: MainActivity,
    private val uri: Uri,
    private val exportText: MutableState<String>,
) {
    operator fun invoke() {
        // "wt" truncates any existing content before writing.
        activity.contentResolver.openOutputStream(uri, "wt")?.use {
            // use closes the stream after writing; a null stream makes error throw
            // IllegalStateException.
            it.write(exportText.value.toByteArray(Charsets.UTF_8))
        } ?: error("Cannot write file")
    }
}
