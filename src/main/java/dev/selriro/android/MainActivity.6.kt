/*
 * Handles events from a Compose UI that manages saved presets and drawing settings. Each handler
 * receives the screen's state holders and updates them through setter helpers, launches a file
 * picker, copies text, or passes a block to scope.runTask along with the working and message
 * states. Preset actions cover preview, rename, duplicate, export, copy, edit and delete. Editing
 * loads a preset's JSON into the editor on the "Import JSON" page, where it can be applied or
 * saved as a new preset. Drawing settings are checked and then stored in SharedPreferences, or
 * reset from a bundled asset.
 */
package dev.selriro.android

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject

class MainActivity : ComponentActivity() {

    internal fun previewPresetConfig(preset: Preset, preview: MutableState<Configuration?>) =
        setPreview(preview, preset.configuration)

    /**
     * Sets the rename target and fills the rename field with the preset's current name.
     */
    internal fun renamePreset(preset: Preset, rename: MutableState<Preset?>, renameText: MutableState<String>) {
        setRename(rename, preset)
        setRenameText(renameText, preset.name)
    }
    /**
     * Calls duplicatePresetBlock on the activity passed in, not on this instance, and runs it
     * through runTask.
     */
    internal fun duplicatePreset(activity: MainActivity, preset: Preset, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) =
        scope.runTask(working, message) { activity.duplicatePresetBlock(preset).invoke() }
    /**
     * Stores the encoded JSON in exportText, then launches exportFile with the preset name plus
     * ".json", so "Grid" becomes "Grid.json".
     */
    internal fun exportPreset(preset: Preset, exportFile: ManagedActivityResultLauncher<String, Uri?>, exportText: MutableState<String>) {
        setExportText(exportText, preset.configuration.encode())
        exportFile.launch("${preset.name}.json")
    }
    internal fun copyPresetJson(preset: Preset, activity: MainActivity, message: MutableState<String>) =
        activity.copyText(message, preset.configuration.encode())
    /**
     * Sends the preset's encoded JSON to the editor and gives it a new name with a suffix, so
     * "Grid" becomes "Grid edited". The candidate is reset so an earlier parse is not reused, and
     * the page switches to the import screen.
     */
    internal fun editPreset(preset: Preset, editor: MutableState<String>, name: MutableState<String>, candidate: MutableState<Configuration?>, page: MutableState<String>) {
        setEditor(editor, preset.configuration.encode())
        setPresetName(name, "${preset.name} edited")
        setCandidate(candidate, null)
        setPage(page, "Import JSON")
    }
    internal fun deletePreset(preset: Preset, delete: MutableState<Preset?>) = setDelete(delete, preset)

    internal fun launchImport(importFile: ManagedActivityResultLauncher<Array<String>, Uri?>) {
        // Accepts text and generic binary MIME types as well as JSON, so files that are not
        // labelled as JSON can still be picked.
        importFile.launch(
            arrayOf("application/json", "text/plain", "text/*", "application/octet-stream"),
        )
    }

    internal fun onPresetNameChange(name: MutableState<String>, it: String) =
        setPresetName(name, it)

    /**
     * Clears the candidate after every edit, so a configuration parsed from older text never stays
     * paired with newer text.
     */
    internal fun onEditorChange(editor: MutableState<String>, candidate: MutableState<Configuration?>, it: String) {
        setEditor(editor, it)
        setCandidate(candidate, null)
    }

    internal fun applyEditor(editor: MutableState<String>, candidate: MutableState<Configuration?>, preview: MutableState<Configuration?>, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) {
        // Reads the editor text before the task starts, so the import uses the text as it was at
        // the click, even if the user keeps typing.
        val snapshot = editor.editorText()

        scope.runTask(working, message) { importEditorBlock(snapshot, editor, candidate, preview).invoke() }
    }

    internal fun saveEditorAsPreset(editor: MutableState<String>, name: MutableState<String>, activity: MainActivity, page: MutableState<String>, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) {
        // Reads the editor text and the preset name before launching, for the same reason as in
        // applyEditor.
        val snapshot = editor.editorText()
        val presetName = name.presetNameText()

        scope.runTask(working, message) { activity.savePresetBlock(presetName, snapshot, page).invoke() }
    }

    internal fun onColorChange(color: MutableState<String>, it: String) = setColor(color, it)

    internal fun onStrokeChange(stroke: MutableState<String>, it: String) = setStroke(stroke, it)

    internal fun onShapeOpacityChange(shapeOpacity: MutableState<String>, it: String) =
        setShapeOpacity(shapeOpacity, it)

    internal fun saveDrawingPreferences(
        prefs: SharedPreferences,
        stroke: MutableState<String>,
        shapeOpacity: MutableState<String>,
        color: MutableState<String>,
        message: MutableState<String>,
    ) {
        // Text that is not a number becomes null, which fails the check below.
        val width = stroke.strokeText().toDoubleOrNull()
        val alpha = shapeOpacity.shapeOpacityText().toDoubleOrNull()
        // The width must be in 0 to 1000 and the opacity in 0 to 1, both inclusive. The color must
        // match the whole pattern "#" plus six hex digits, so "#FF8800" passes while "#F80" and
        // "FF8800" fail.
        val valid =
            width != null &&
                width in 0.0..1000.0 &&
                alpha != null &&
                alpha in 0.0..1.0 &&
                color.colorText().matches(Regex("#[0-9a-fA-F]{6}"))
        // Nothing is written unless all three fields are valid, and the raw text is stored, not
        // the parsed numbers.
        if (valid) {
            prefs
                .edit()
                .putString("drawingColor", color.colorText())
                .putString("drawingWidth", stroke.strokeText())
                .putString("drawingOpacity", shapeOpacity.shapeOpacityText())
                .apply()
        }
        message.setMessage(
            if (valid) "Drawing preferences saved" else "Error: Invalid drawing properties",
        )
    }

    internal fun restoreDrawingDefaults(
        ctx: MainActivity,
        prefs: SharedPreferences,
        color: MutableState<String>,
        stroke: MutableState<String>,
        shapeOpacity: MutableState<String>,
        message: MutableState<String>,
    ) {
        // Reads and parses drawing-defaults.json from the app assets, expecting the keys color,
        // strokeWidth and opacity. Any error while opening or parsing it is passed up to the
        // caller.
        val defaults =
            json.parseToJsonElement(ctx.assets.open("drawing-defaults.json").bufferedReader().use {
                    reader ->
                    reader.readText()
                }).jsonObject

        // The fields are filled from the asset before the stored keys are removed.
        setColor(color, defaults.text("color"))
        setStroke(stroke, defaults.number("strokeWidth").toString())
        setShapeOpacity(shapeOpacity, defaults.number("opacity").toString())

        // The saved keys are removed, not overwritten, so no stored drawing values remain after a
        // restore.
        prefs
            .edit()
            .remove("drawingColor")
            .remove("drawingWidth")
            .remove("drawingOpacity")
            .apply()

        message.setMessage("New drawing defaults restored")
    }

    internal fun onScreenshotWidthChange(screenshotWidth: MutableState<String>, it: String) =
        setScreenshotWidth(screenshotWidth, it)
    internal fun onScreenshotHeightChange(screenshotHeight: MutableState<String>, it: String) =
        setScreenshotHeight(screenshotHeight, it)

    internal fun saveScreenshotReference(
        prefs: SharedPreferences,
        screenshotWidth: MutableState<String>,
        screenshotHeight: MutableState<String>,
        message: MutableState<String>,
    ) {
        // Stores both fields as text without checking them, unlike saveDrawingPreferences.
        prefs
            .edit()
            .putString("screenshotWidth", screenshotWidth.screenshotWidthText())
            .putString("screenshotHeight", screenshotHeight.screenshotHeightText())
            .apply()
        message.setMessage("Screenshot reference saved")
    }

    internal fun copyTextAction(text: String, activity: MainActivity, message: MutableState<String>) =
        activity.copyText(message, text)
    internal fun clearPreview(preview: MutableState<Configuration?>) = setPreview(preview, null)
    internal fun clearDelete(delete: MutableState<Preset?>) = setDelete(delete, null)
    /**
     * Stays disabled while working is true, so a second delete cannot start during a running task.
     */
    @Composable
    internal fun deleteConfirmButton(scope: CoroutineScope, activity: MainActivity, preset: Preset, working: MutableState<Boolean>, delete: MutableState<Preset?>, message: MutableState<String>) = TextButton(onClick = { scope.runTask(working, message) { activity.deletePresetBlock(preset, delete).invoke() } }, enabled = !working.isWorking()) { Text("Delete") }
    @Composable
    internal fun cancelDeleteButton(delete: MutableState<Preset?>) = TextButton(onClick = { setDelete(delete, null) }) { Text("Cancel") }
    @Composable
    internal fun deleteConfirmText(preset: Preset) = Text("Delete ${preset.name}?")
    /**
     * Shows the stronger warning only when the preset's id equals the library's activeId.
     */
    @Composable
    internal fun deleteWarningText(preset: Preset, library: State<Library>) = Text(if (preset.id == library.libraryOf().activeId) "This is the active preset. Deleting it removes the overlay and clears activation." else "This deletes the saved preset.")
    /**
     * Sets the rename target to null.
     */
    internal fun clearRename(rename: MutableState<Preset?>) = setRename(rename, null)
}
