/*
 * MainActivity keeps no fields of its own here: each helper reads or writes a Compose state holder
 * that the caller passes in. Slow work, such as importing or exporting through a picked file, goes
 * through runTask. It launches a coroutine, raises the working flag for the task's duration and
 * shows the task's returned string or exception text as the message. Overlay commands and
 * clipboard actions run directly and report failures in the same message holder. Pasting loads
 * text into the editor and switches the page to "Import JSON".
 */
package dev.selriro.android

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor takes its holder as a parameter, so one method serves whichever holder the caller
 * supplies and writes trigger recomposition of readers of that holder.
 */
class MainActivity : ComponentActivity() {
    /**
     * Library comes in as read-only State, so unlike the other holders it has no setter here.
     */
    private fun getLibrary(library: State<Library>): Library = library.value

    private fun getPage(page: MutableState<String>): String = page.value

    private fun setPage(page: MutableState<String>, value: String) {
        page.value = value
    }

    private fun getMessage(message: MutableState<String>): String = message.value

    private fun setMessage(message: MutableState<String>, value: String) {
        message.value = value
    }

    private fun getEditor(editor: MutableState<String>): String = editor.value

    private fun setEditor(editor: MutableState<String>, value: String) {
        editor.value = value
    }

    private fun getName(name: MutableState<String>): String = name.value

    private fun setName(name: MutableState<String>, value: String) {
        name.value = value
    }

    private fun getCandidate(candidate: MutableState<Configuration?>): Configuration? = candidate.value

    private fun setCandidate(candidate: MutableState<Configuration?>, value: Configuration?) {
        candidate.value = value
    }

    private fun getPreview(preview: MutableState<Configuration?>): Configuration? = preview.value

    private fun setPreview(preview: MutableState<Configuration?>, value: Configuration?) {
        preview.value = value
    }

    private fun getDelete(delete: MutableState<Preset?>): Preset? = delete.value

    private fun setDelete(delete: MutableState<Preset?>, value: Preset?) {
        delete.value = value
    }

    private fun getRename(rename: MutableState<Preset?>): Preset? = rename.value

    private fun setRename(rename: MutableState<Preset?>, value: Preset?) {
        rename.value = value
    }

    private fun getRenameText(renameText: MutableState<String>): String = renameText.value

    private fun setRenameText(renameText: MutableState<String>, value: String) {
        renameText.value = value
    }

    private fun getExportText(exportText: MutableState<String>): String = exportText.value

    private fun setExportText(exportText: MutableState<String>, value: String) {
        exportText.value = value
    }

    private fun getWorking(working: MutableState<Boolean>): Boolean = working.value

    private fun setWorking(working: MutableState<Boolean>, value: Boolean) {
        working.value = value
    }

    /**
     * Opacity uses MutableFloatState and reads floatValue, keeping the value as a primitive float
     * instead of a boxed Float.
     */
    private fun getOpacity(opacity: MutableFloatState): Float = opacity.floatValue

    private fun setOpacity(opacity: MutableFloatState, value: Float) {
        opacity.floatValue = value
    }

    private fun getColor(color: MutableState<String>): String = color.value

    private fun setColor(color: MutableState<String>, value: String) {
        color.value = value
    }

    private fun getStroke(stroke: MutableState<String>): String = stroke.value

    private fun setStroke(stroke: MutableState<String>, value: String) {
        stroke.value = value
    }

    /**
     * Shape opacity and screenshot width and height are held as raw strings, not numbers; these
     * accessors do no parsing or range checks.
     */
    private fun getShapeOpacity(shapeOpacity: MutableState<String>): String = shapeOpacity.value

    private fun setShapeOpacity(shapeOpacity: MutableState<String>, value: String) {
        shapeOpacity.value = value
    }

    private fun getScreenshotWidth(screenshotWidth: MutableState<String>): String = screenshotWidth.value

    private fun setScreenshotWidth(screenshotWidth: MutableState<String>, value: String) {
        screenshotWidth.value = value
    }

    private fun getScreenshotHeight(screenshotHeight: MutableState<String>): String = screenshotHeight.value

    private fun setScreenshotHeight(screenshotHeight: MutableState<String>, value: String) {
        screenshotHeight.value = value
    }

    // Runs the task while flagging work in progress; its result or error becomes the message.
    private fun runTask(
        scope: CoroutineScope,
        working: MutableState<Boolean>,
        message: MutableState<String>,
        task: suspend () -> String,
    ) {
        // The coroutine lives in the caller's scope, so cancelling that scope also stops the task.
        scope.launch {
            setWorking(working, true)
            try {
                // The message changes only after task() returns, so while it runs the previous
                // message stays visible alongside the working flag.
                setMessage(message, task())
            } catch (error: Exception) {
                // An exception without a message yields the text "Error: null".
                setMessage(message, "Error: ${error.message}")
            } finally {
                // Clearing the flag in finally keeps the working indicator from sticking after a
                // task throws.
                setWorking(working, false)
            }
        }
    }

    /**
     * The command runs synchronously without touching the working flag. Success leaves the message
     * unchanged, and only a thrown exception replaces it.
     */
    private fun runCommand(activity: MainActivity, message: MutableState<String>, action: String) {
        try {
            OverlayService.command(activity, action)
        } catch (error: Exception) {
            setMessage(message, "Error: ${error.message}")
        }
    }

    private fun onImportPicked(
        activity: MainActivity,
        editor: MutableState<String>,
        candidate: MutableState<Configuration?>,
        page: MutableState<String>,
        scope: CoroutineScope,
        working: MutableState<Boolean>,
        message: MutableState<String>,
        uri: Uri?,
    ) {
        // A cancelled picker delivers a null Uri; returning here leaves editor, page and message
        // untouched.
        if (uri == null) return
        // importFileTask supplies the suspend task; runTask then calls it and shows its returned
        // string as the message.
        runTask(scope, working, message, importFileTask(activity, uri, editor, candidate, page))
    }

    private fun onExportPicked(
        activity: MainActivity,
        exportText: MutableState<String>,
        scope: CoroutineScope,
        working: MutableState<Boolean>,
        message: MutableState<String>,
        uri: Uri?,
    ) {
        // As with import, a null Uri means the user chose no destination, so nothing is written.
        if (uri == null) return
        runTask(scope, working, message, exportFileTask(activity, uri, exportText))
    }

    private fun copyText(activity: MainActivity, message: MutableState<String>, text: String) {
        val manager = activity.getSystemService(ClipboardManager::class.java)
        // "TG Grid" is only the clip's label; the copied payload is text.
        manager.setPrimaryClip(ClipData.newPlainText("TG Grid", text))
        // The confirmation is set right after setPrimaryClip returns; an exception from the
        // clipboard call would propagate, since this method has no catch.
        setMessage(message, "Copied to clipboard")
    }

    private fun pasteClipboard(
        activity: MainActivity,
        editor: MutableState<String>,
        candidate: MutableState<Configuration?>,
        page: MutableState<String>,
        message: MutableState<String>,
    ) {
        try {
            // A null clip or one with zero items short-circuits to error(...), which throws
            // IllegalStateException. The catch turns it into "Error: Clipboard has no text".
            // coerceToText also turns non-text items such as URIs into text.
            val text = activity.getSystemService(ClipboardManager::class.java)
                .primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(activity)
                ?.toString()
                ?: error("Clipboard has no text")
            setEditor(editor, text)
            // Clearing the candidate stops an earlier validated configuration from standing for
            // the new editor text, so the user must validate again.
            setCandidate(candidate, null)
            setPage(page, "Import JSON")
            setMessage(message, "Clipboard loaded. Validate to preview.")
        } catch (error: Exception) {
            setMessage(message, "Error: ${error.message}")
        }
    }

}
