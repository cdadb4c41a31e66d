/*
 * Draws the single-screen settings interface for a grid overlay and routes every button to the
 * preset store, the overlay service or saved preferences. All UI state comes in as hoisted holders
 * from the caller, so one composable can switch pages just by changing pageST. Persistent actions
 * run in the supplied coroutine scope; most of them raise workingST while running and write any
 * failure into msgST with an "Error:" prefix. The header area above the page body shows that
 * progress, the message, and errors reported by the store and by OverlayStatus on every page.
 */
package dev.selriro.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The activity owns the preset store and composes the page content; the overlay service is started
 * and stopped from here through plain Intents aimed at OverlayService.
 */
class MainActivity : ComponentActivity() {
    /**
     * Read on almost every page for display and for every preset action, so it must be initialized
     * before gridAppContent is first composed; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var store: PresetStore

    /**
     * Renders one frame of the app from the passed state holders and keeps no state of its own
     * apart from remembered scroll positions. Changing any holder recomposes it, and the page
     * shown is whichever branch of the when below matches pageST.value. The layout is chosen from
     * the width that the surrounding BoxWithConstraints measures.
     */
    @Composable
    private fun gridAppContent(
        pages: List<String>, pageST: MutableState<String>, opacityST: MutableFloatState, scope: CoroutineScope,
        prefs: SharedPreferences, workingST: MutableState<Boolean>, msgST: MutableState<String>,
        library: State<PresetLibrary>, notifications: ManagedActivityResultLauncher<String, Boolean>,
        jsonTextST: MutableState<String>, candidateST: MutableState<Configuration?>,
        newStrokeST: MutableState<String>, newFillOpacityST: MutableState<String>,
        newStrokeColorST: MutableState<String>, exportDocument: ManagedActivityResultLauncher<String, Uri?>,
        previewST: MutableState<String?>, renamingST: MutableState<String?>, renameTextST: MutableState<String>,
        exportTextST: MutableState<String>, pendingNameST: MutableState<String>,
        deleteST: MutableState<String?>, importDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
        screenshotWidthST: MutableState<String>, screenshotHeightST: MutableState<String>,
        requestOverlayPermission: () -> Unit, loadExample: () -> Unit,
        boxWithConstraintsScope: BoxWithConstraintsScope,
    ) {
        // Sets the breakpoint between the two layouts: a 900dp-wide window gets the 180dp side
        // column, which leaves about 720dp for the content, while a 600dp window gets the title
        // and scrolling button row instead.
        val wide = boxWithConstraintsScope.maxWidth >= 840.dp
        // systemBarsPadding keeps both layouts clear of the status and navigation bars.
        Row(Modifier.fillMaxSize().systemBarsPadding()) {
            // Side navigation on wide screens
            if (wide) Column(
                Modifier.width(180.dp).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface).padding(16.dp)
            ) {
                Text("TG Grid", style = MaterialTheme.typography.headlineSmall)
                Text("ANDROID 0.1.0")
                Spacer(Modifier.height(24.dp))
                // Each navigation button only sets pageST to its name, so a name in pages that no
                // branch of the when handles shows just the header area.
                pages.forEach { name ->
                    TextButton(onClick = { pageST.value = name }) { Text(name) }
                }
            }
            // weight(1f) lets this column take whatever width the optional side column leaves,
            // which is the full width on narrow screens.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Title and scrollable navigation on narrow screens
                if (!wide) {
                    Text("TG Grid | 0.1.0", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                    // Scrolls horizontally so that every page name stays reachable when the
                    // buttons are wider than the screen.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        pages.forEach { name ->
                            TextButton(onClick = { pageST.value = name }) { Text(name) }
                        }
                    }
                }
                // The whole page body scrolls vertically as one column, which is why long pages
                // such as Settings need no scrolling of their own.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(pageST.value, style = MaterialTheme.typography.headlineMedium)
                    // Shown while any operation that sets workingST is in progress; the same flag
                    // disables most action buttons below.
                    if (workingST.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (msgST.value.isNotEmpty()) {
                        // The colour is picked only from the prefix, so every failure handler in
                        // this method writes "Error: " plus the exception message to get error
                        // styling, and any other text is shown as a normal status.
                        Text(
                            msgST.value,
                            color = if (msgST.value.startsWith("Error:")) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.primary
                        )
                    }
                    // Both this store error and the overlay error are shown on every page whenever
                    // they are non-empty, independent of msgST.
                    if (store.error.isNotEmpty()) Text(store.error, color = MaterialTheme.colorScheme.error)
                    if (OverlayStatus.error.isNotEmpty()) {
                        Text(OverlayStatus.error, color = MaterialTheme.colorScheme.error)
                    }
                    when (pageST.value) {
                        "Dashboard" -> {
                            // getPermission() is called again for each label, the start button's
                            // enabled flag and the overlay status, so each of them shows the value
                            // at the time this page is recomposed.
                            Info("Overlay permission", if (getPermission()) "Granted" else "Missing")
                            Text("TG Grid needs Display over other apps to draw a transparent, touch-through geometric grid. It does not read or record other apps. Android and individual apps may hide overlays on protected screens.")
                            Button(onClick = requestOverlayPermission) {
                                Text(if (getPermission()) "Overlay permission settings" else "Grant overlay permission")
                            }
                            Info("Service", if (OverlayStatus.running) "Running" else "Stopped")
                            // Checks run in order: a missing permission hides the attached and
                            // hidden flags, and attached wins over hidden when both are set.
                            Info(
                                "Overlay",
                                when {
                                    !getPermission() -> "Permission missing"
                                    OverlayStatus.attached -> "Attached (Android may restrict visibility)"
                                    OverlayStatus.hidden -> "Temporarily hidden"
                                    else -> "Not attached"
                                }
                            )
                            // Falls back to "None" when no preset is active; the Start overlay
                            // button below is disabled in that same case.
                            Info("Active preset", library.value.active?.name ?: "None")
                            Info(
                                "Presets / active shapes",
                                "${library.value.presets.size} / ${library.value.activeShapes}"
                            )
                            // Displays width, height and density exactly as the metrics object
                            // reports them, with no conversion.
                            val metrics = displayMetrics()
                            Info(
                                "Display",
                                "${metrics.widthPixels} | ${metrics.heightPixels} px | density ${metrics.density}"
                            )
                            Row {
                                // Clears the old message and then asks for POST_NOTIFICATIONS
                                // through the passed launcher; whatever happens next depends on
                                // that launcher's result callback. The button is enabled only with
                                // overlay permission granted, an active preset present and no
                                // operation running.
                                Button(
                                    onClick = {
                                        msgST.value = ""
                                        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    },
                                    enabled = getPermission() && library.value.active != null && !workingST.value
                                ) { Text("Start overlay") }
                                // Stops the service right away and sets the message without
                                // waiting for the service to finish.
                                TextButton(onClick = {
                                    stopService(Intent(this@MainActivity, OverlayService::class.java))
                                    msgST.value = "Overlay stopped"
                                }) { Text("Stop") }
                                // Sends a second start Intent to the service that may already be
                                // running, so the service receives another start request rather
                                // than being restarted from scratch.
                                TextButton(onClick = {
                                    startService(Intent(this@MainActivity, OverlayService::class.java))
                                    msgST.value = "Overlay refreshed"
                                }) { Text("Refresh") }
                            }
                            Row {
                                // Shows the stored enabled flag and does not toggle it locally, so
                                // the box changes only once the library state changes after
                                // setEnabled; on failure it keeps the old value and the error is
                                // shown.
                                Checkbox(library.value.enabled, onCheckedChange = { checked ->
                                    scope.launch {
                                        // workingST is reset after runCatching on both the success
                                        // and the failure path, so a failed write cannot leave the
                                        // progress bar or the disabled buttons stuck.
                                        workingST.value = true
                                        runCatching { store.setEnabled(checked) }
                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                        workingST.value = false
                                    }
                                })
                                Text("Global overlay enabled", Modifier.padding(top = 12.dp))
                            }
                            // Shows both the raw slider value and the alpha returned by
                            // windowAlpha for that value and the service's maximum opacity, each
                            // formatted to two decimals, so 0.8 reads "0.80". String.format
                            // follows the default locale, so some locales show a decimal comma.
                            Text(
                                "Global window opacity: " + "%.2f".format(opacityST.floatValue) + " | effective " +
                                    "%.2f".format(
                                        TouchPolicy.windowAlpha(
                                            opacityST.floatValue,
                                            OverlayService.maximumOpacity(this@MainActivity)
                                        )
                                    )
                            )
                            // The Material3 Slider range defaults to 0..1. Dragging changes only
                            // the local opacityST, and setOpacity runs once in
                            // onValueChangeFinished, so one drag writes the store once instead of
                            // on every step.
                            Slider(
                                value = opacityST.floatValue,
                                onValueChange = { opacityST.floatValue = it },
                                onValueChangeFinished = {
                                    scope.launch {
                                        workingST.value = true
                                        runCatching { store.setOpacity(opacityST.floatValue) }
                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                        workingST.value = false
                                    }
                                }
                            )
                            Text("Android 12+ limits this single overlay window to the system's maximum obscuring opacity (" + OverlayService.maximumOpacity(this@MainActivity) + "). Shape and preset opacity multiply this capped window alpha. Some apps reject even permitted overlays.")
                            Button(onClick = loadExample) { Text("Open JSON editor") }
                        }
                        "Presets" -> {
                            // Creates a preset from the three Settings text fields as they are
                            // now, not from the values saved in preferences.
                            Button(
                                onClick = {
                                    scope.launch {
                                        workingST.value = true
                                        runCatching {
                                            // toFloat throws NumberFormatException for text such
                                            // as "" or "2px"; runCatching catches it, so a bad
                                            // stroke width or opacity shows an "Error:" message
                                            // and no preset is created.
                                            store.create(
                                                newStrokeColorST.value,
                                                newStrokeST.value.toFloat(),
                                                newFillOpacityST.value.toFloat()
                                            )
                                        }
                                            .onSuccess { msgST.value = "Preset created" }
                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                        workingST.value = false
                                    }
                                },
                                enabled = !workingST.value
                            ) { Text("New preset") }
                            // One card per preset in library order; each button captures its own
                            // preset, so ids and names refer to the preset of that card.
                            library.value.presets.forEach { preset ->
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(16.dp)) {
                                        Text(preset.name, style = MaterialTheme.typography.titleMedium)
                                        // Matches by id and not by name, so two presets with the
                                        // same name are never both marked active.
                                        if (library.value.active?.id == preset.id) {
                                            Text("Active", color = MaterialTheme.colorScheme.primary)
                                        }
                                        // renamingST holds one id, so at most one card shows a
                                        // rename field at a time; opening rename on another card
                                        // closes the first without saving.
                                        if (renamingST.value == preset.id) {
                                            OutlinedTextField(
                                                renameTextST.value,
                                                { renameTextST.value = it },
                                                singleLine = true
                                            )
                                        }
                                        // The action row scrolls horizontally because seven
                                        // buttons can be wider than a narrow card.
                                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                                            TextButton(
                                                onClick = {
                                                    scope.launch {
                                                        workingST.value = true
                                                        runCatching { store.activate(preset.id) }
                                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                                        workingST.value = false
                                                    }
                                                },
                                                enabled = !workingST.value
                                            ) { Text("Activate") }
                                            // Tapping Preview on the previewed preset clears
                                            // previewST, and tapping it on another preset moves
                                            // the preview there. Validating JSON also clears it.
                                            TextButton(onClick = {
                                                previewST.value = if (previewST.value == preset.id) null else preset.id
                                            }) {
                                                Text(if (previewST.value == preset.id) "Stop preview" else "Preview")
                                            }
                                            // Two taps are needed: the first opens the field
                                            // filled with the current name, and the second saves
                                            // the edited text. The field is closed at once, before
                                            // the rename coroutine finishes, and a rename failure
                                            // shows an error but sets no progress flag.
                                            TextButton(onClick = {
                                                if (renamingST.value == preset.id) {
                                                    scope.launch {
                                                        runCatching { store.rename(preset.id, renameTextST.value) }
                                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                                    }
                                                    renamingST.value = null
                                                } else {
                                                    renamingST.value = preset.id
                                                    renameTextST.value = preset.name
                                                }
                                            }) { Text(if (renamingST.value == preset.id) "Save name" else "Rename") }
                                            // The exported text is stored in exportTextST before
                                            // the document launcher opens, and the preset name
                                            // plus ".json" is offered as the file name.
                                            TextButton(onClick = {
                                                exportTextST.value = store.exportJson(preset.id)
                                                exportDocument.launch("${preset.name}.json")
                                            }) { Text("Export") }
                                            // Loads this preset's JSON and name into the import
                                            // editor and clears any earlier validation, so the
                                            // edited text has to pass Validate again before Save
                                            // preset appears.
                                            TextButton(onClick = {
                                                jsonTextST.value = store.exportJson(preset.id)
                                                pendingNameST.value = preset.name
                                                candidateST.value = null
                                                pageST.value = "Import JSON"
                                            }) { Text("Edit") }
                                            // Delete works as a two-step confirm: the first tap
                                            // only marks this preset in deleteST, and the second
                                            // deletes it. Tapping Delete on another card moves the
                                            // pending confirmation to that card.
                                            TextButton(onClick = {
                                                if (deleteST.value == preset.id) {
                                                    scope.launch {
                                                        runCatching { store.delete(preset.id) }
                                                            .onFailure { msgST.value = "Error: ${it.message}" }
                                                    }
                                                    deleteST.value = null
                                                } else {
                                                    deleteST.value = preset.id
                                                }
                                            }) { Text(if (deleteST.value == preset.id) "Confirm delete" else "Delete") }
                                        }
                                    }
                                }
                            }
                        }
                        "Import JSON" -> {
                            Row {
                                Button(onClick = loadExample) { Text("Load example") }
                                // Accepts JSON or plain text files; the chosen Uri is handled by
                                // the launcher's own callback.
                                TextButton(onClick = {
                                    importDocument.launch(arrayOf("application/json", "text/plain"))
                                }) { Text("Open file") }
                            }
                            // This name is what Save preset passes to importJson together with the
                            // editor text.
                            OutlinedTextField(
                                pendingNameST.value,
                                { pendingNameST.value = it },
                                Modifier.fillMaxWidth(),
                                label = { Text("Preset name") },
                                singleLine = true
                            )
                            OutlinedTextField(
                                jsonTextST.value,
                                {
                                    // Any edit clears the validated candidate, which hides Save
                                    // preset, so only text that passed Validate unchanged can be
                                    // saved.
                                    jsonTextST.value = it
                                    candidateST.value = null
                                },
                                Modifier.fillMaxWidth().height(260.dp),
                                label = { Text("Configuration JSON") }
                            )
                            // Parsing runs in a coroutine of the passed scope while workingST
                            // disables the button; a successful parse is kept in candidateST only
                            // to show the shape count and unlock saving.
                            Button(
                                onClick = {
                                    scope.launch {
                                        workingST.value = true
                                        // Clears any running preview so the preview can't be
                                        // confused with the configuration being validated.
                                        previewST.value = null
                                        runCatching { Configuration.parse(jsonTextST.value) }
                                            .onSuccess {
                                                candidateST.value = it
                                                msgST.value = "Configuration is valid"
                                            }
                                            .onFailure {
                                                candidateST.value = null
                                                msgST.value = "Error: ${it.message}"
                                            }
                                        workingST.value = false
                                    }
                                },
                                enabled = !workingST.value
                            ) { Text("Validate") }
                            if (candidateST.value != null) {
                                Text("Validated | " + candidateST.value!!.shapes.size + " shapes")
                                // Saving sends the current editor text to importJson, which parses
                                // it again, rather than storing the parsed candidate. On success
                                // the page switches to Presets.
                                Button(
                                    onClick = {
                                        scope.launch {
                                            workingST.value = true
                                            runCatching { store.importJson(pendingNameST.value, jsonTextST.value) }
                                                .onSuccess {
                                                    pageST.value = "Presets"
                                                    msgST.value = "Preset saved"
                                                }
                                                .onFailure { msgST.value = "Error: ${it.message}" }
                                            workingST.value = false
                                        }
                                    },
                                    enabled = !workingST.value
                                ) { Text("Save preset") }
                            }
                        }
                        "Applications" -> {
                            // This page only shows text and has no controls.
                            Text("Manual activation is available from the dashboard and foreground notification. Application-specific activation is deferred: usage access adds sensitive permission requirements and cannot bypass apps that restrict overlays. TG Grid requests no usage or accessibility access.")
                        }
                        "Settings" -> {
                            Text("New drawing preferences", style = MaterialTheme.typography.titleLarge)
                            Text("These settings apply when creating a preset. Imported JSON keeps its own properties. Fill starts transparent.")
                            // The three drawing fields accept any text; their values are checked
                            // only when New preset parses them, and an imported preset ignores
                            // them.
                            OutlinedTextField(
                                newStrokeColorST.value,
                                { newStrokeColorST.value = it },
                                label = { Text("Stroke color") }
                            )
                            OutlinedTextField(
                                newStrokeST.value,
                                { newStrokeST.value = it },
                                label = { Text("Stroke width") }
                            )
                            OutlinedTextField(
                                newFillOpacityST.value,
                                { newFillOpacityST.value = it },
                                label = { Text("Shape opacity") }
                            )
                            // Stores all three fields as raw strings under fixed keys; apply()
                            // writes in the background, so the message appears before the write is
                            // finished.
                            Button(onClick = {
                                prefs.edit()
                                    .putString("strokeWidth", newStrokeST.value)
                                    .putString("shapeOpacity", newFillOpacityST.value)
                                    .putString("strokeColor", newStrokeColorST.value)
                                    .apply()
                                msgST.value = "Drawing preferences saved"
                            }) { Text("Save preferences") }
                            // Removes the saved keys and puts "#FFFFFF", "2" and "1" back into the
                            // fields, so the screen and a fresh preset both use these values until
                            // new ones are saved.
                            TextButton(onClick = {
                                prefs.edit()
                                    .remove("strokeColor")
                                    .remove("strokeWidth")
                                    .remove("shapeOpacity")
                                    .apply()
                                newStrokeColorST.value = "#FFFFFF"
                                newStrokeST.value = "2"
                                newFillOpacityST.value = "1"
                                msgST.value = "Drawing preferences reset"
                            }) { Text("Reset") }
                            Text("Screenshot alignment diagnostics", style = MaterialTheme.typography.titleLarge)
                            // Like the drawing fields, these keep free text and are saved as
                            // strings with no numeric check.
                            OutlinedTextField(
                                screenshotWidthST.value,
                                { screenshotWidthST.value = it },
                                label = { Text("Screenshot width px") }
                            )
                            OutlinedTextField(
                                screenshotHeightST.value,
                                { screenshotHeightST.value = it },
                                label = { Text("Screenshot height px") }
                            )
                            // Saves only the screenshot size and leaves the drawing preferences as
                            // they are.
                            Button(onClick = {
                                prefs.edit()
                                    .putString("screenshotWidth", screenshotWidthST.value)
                                    .putString("screenshotHeight", screenshotHeightST.value)
                                    .apply()
                                msgST.value = "Screenshot size saved"
                            }) { Text("Save screenshot size") }
                            Text("No network, accounts, telemetry, screen recording or unrestricted storage permissions. Presets survive upgrades signed with the same key. Android uninstall removes private app storage; export JSON before uninstalling.")
                        }
                        "Diagnostics" -> {
                            // Builds the report from the text fields on every recomposition of
                            // this page, so edited screenshot sizes show up here even before they
                            // are saved.
                            val report = diagnostics(screenshotWidthST.value, screenshotHeightST.value)
                            // Copies the same report text that is shown below, labelled "TG Grid
                            // diagnostics" in the clipboard.
                            Button(onClick = {
                                getSystemService(ClipboardManager::class.java)
                                    .setPrimaryClip(ClipData.newPlainText("TG Grid diagnostics", report))
                                msgST.value = "Diagnostics copied"
                            }) { Text("Copy diagnostics") }
                            // Shows the report in selectable form so that parts of it can be
                            // copied by hand as well.
                            SelectionContainerCompat(report)
                        }
                    }
                }
            }
        }
    }
}
