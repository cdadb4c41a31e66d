/*
 * Hosts the app's Compose UI and supplies it with shared text and overlay-permission state. In
 * onCreate, a Main-thread coroutine loads the preset store on the IO dispatcher, handles the
 * launch intent, and only then sets the content, so store is assigned before GridApp is composed.
 * Text from incoming intents is read off the main thread and published through the observable
 * incoming and incomingError fields. The overlay permission flag is re-read on every resume, so it
 * reflects changes made in system settings.
 */
package dev.selriro.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

class MainActivity : ComponentActivity() {
  /**
   * Read on almost every page for display and for every preset action, so it must be initialized
   * before gridAppContent is first composed; reading it earlier throws
   * UninitializedPropertyAccessException.
   *
   * Must be assigned before diagnostics runs, because reading an unassigned lateinit property
   * throws UninitializedPropertyAccessException.
   */
  internal lateinit var store: PresetStore
  internal fun getPermission() = permission
  private fun loadPresetStore(activity: MainActivity) = OnCreateStoreLoader(activity)()
  private fun readIntentText(intent: Intent, activity: MainActivity) = AcceptIntentText(intent, activity)()
  private var permission by mutableStateOf(false)
  private var incoming by mutableStateOf("")
  private var incomingError by mutableStateOf("")
  /**
   * SupervisorJob keeps one failed launch from cancelling the others, and onDestroy cancels the
   * whole scope.
   */
  private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activityScope.launch {
      store = withContext(Dispatchers.IO) { loadPresetStore(this@MainActivity) }
      acceptIntent(intent)
      setContent {
        MaterialTheme(darkColorScheme(primary = Color(0xFF74E9BF), background = Color(0xFF101316), surface = Color(0xFF181D23))) {
          Surface(Modifier.fillMaxSize()) { GridApp() }
        }
      }
    }
  }

  override fun onResume() { super.onResume(); permission = Settings.canDrawOverlays(this) }
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); acceptIntent(intent) }
  override fun onDestroy() { activityScope.cancel(); super.onDestroy() }

  // Reads the whole stream, refusing anything larger than 32 MB.
  private fun readLimited(input: java.io.InputStream): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
      val n = input.read(buf); if (n < 0) break
      // The check runs before each write, so the buffer never passes the cap: with exactly 32 MB
      // already held, a further 1-byte read throws.
      if (out.size() + n > 32 * 1024 * 1024) throw IllegalArgumentException("File exceeds 32 MB safety limit")
      out.write(buf, 0, n); }
    return out.toByteArray()
  }

  internal fun readUri(uri: Uri): String {
    // A null stream from the resolver becomes an IllegalStateException, and the bytes read are
    // decoded as UTF-8.
    val stream = contentResolver.openInputStream(uri) ?: error("Cannot open shared file")
    val bytes = stream.use { readLimited(it) }
    if (bytes.size > 32 * 1024 * 1024) throw IllegalArgumentException("File exceeds 32 MB safety limit")
    return bytes.toString(Charsets.UTF_8)
  }

  private fun acceptIntent(intent: Intent?) {
    if (intent == null) return
    activityScope.launch {
      // A null result leaves incoming unchanged, and any exception is shown through incomingError
      // instead of ending the coroutine uncaught.
      try { withContext(Dispatchers.IO) { readIntentText(intent, this@MainActivity) }?.let { incoming = it } }
      catch (e: Exception) { incomingError = "Shared import: ${e.message}" }
    }
  }

  internal fun permissionSettings() {
    // Tries the app-specific permission page first, then the generic overlay list, and finally
    // tells the user the manual settings path.
    try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
    catch (_: Exception) {
      try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) }
      catch (e: Exception) { incomingError = "Open your manufacturer's Settings > Apps > TG Grid > Display over other apps. " + e.message }
    }
  }


  /*
   * MainActivity keeps no fields of its own here: each helper reads or writes a Compose state holder
   * that the caller passes in. Slow work, such as importing or exporting through a picked file, goes
   * through runTask. It launches a coroutine, raises the working flag for the task's duration and
   * shows the task's returned string or exception text as the message. Overlay commands and
   * clipboard actions run directly and report failures in the same message holder. Pasting loads
   * text into the editor and switches the page to "Import JSON".
   *
   * Each accessor takes its holder as a parameter, so one method serves whichever holder the caller
   * supplies and writes trigger recomposition of readers of that holder.
   */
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
        // ImportFileLambda supplies the suspend task; runTask then calls it and shows its returned
        // string as the message.
        runTask(scope, working, message, ImportFileLambda(activity, uri, editor, candidate, page)::invoke)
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
        runTask(scope, working, message, ExportFileLambda(activity, uri, exportText)::invoke)
    }

    private fun copyText(activity: MainActivity, message: MutableState<String>, text: String) {
        val manager = activity.getSystemService(ClipboardManager::class.java)
        // "TG Grid" is only the clip's label; the copied payload is text.
        manager.setPrimaryClip(ClipData.newPlainText("TG Grid", text))
        // The confirmation is set right after setPrimaryClip returns; an exception from the
        // clipboard call would propagate, since this method has no catch.
        setMessage(message, "Copied to clipboard")
    }

    internal fun pasteClipboard(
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


  /*
   * Draws the single-screen settings interface for a grid overlay and routes every button to the
   * preset store, the overlay service or saved preferences. All UI state comes in as hoisted holders
   * from the caller, so one composable can switch pages just by changing pageST. Persistent actions
   * run in the supplied coroutine scope; most of them raise workingST while running and write any
   * failure into msgST with an "Error:" prefix. The header area above the page body shows that
   * progress, the message, and errors reported by the store and by OverlayStatus on every page.
   *
   * The activity owns the preset store and composes the page content; the overlay service is started
   * and stopped from here through plain Intents aimed at OverlayService.
   */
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
        library: State<Library>, notifications: ManagedActivityResultLauncher<String, Boolean>,
        jsonTextST: MutableState<String>, candidateST: MutableState<Configuration?>,
        newStrokeST: MutableState<String>, newShapeOpacityST: MutableState<String>,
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
                Text("ANDROID ${BuildConfig.VERSION_NAME}")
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
                    Text("TG Grid | ${BuildConfig.VERSION_NAME}", Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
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
                                TextButton(onClick = { onHideClick(this@MainActivity, msgST) }) { Text("Hide") }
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
                                                newShapeOpacityST.value.toFloat()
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
                                        // The action row scrolls horizontally because eight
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
                                            TextButton(onClick = { duplicatePreset(this@MainActivity, preset, scope, workingST, msgST) }, enabled = !workingST.value) { Text("Duplicate") }
                                            TextButton(onClick = { copyPresetJson(preset, this@MainActivity, msgST) }) { Text("Copy JSON") }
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
                                TextButton(onClick = { pasteClipboard(this@MainActivity, jsonTextST, candidateST, pageST, msgST) }) { Text("Paste") }
                            }
                            // This name is what Save preset passes to import together with the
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
                                // Saving sends the current editor text to import, which parses
                                // it again, rather than storing the parsed candidate. On success
                                // the page switches to Presets.
                                Button(
                                    onClick = {
                                        scope.launch {
                                            workingST.value = true
                                            runCatching { store.import(pendingNameST.value, jsonTextST.value) }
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
                                newShapeOpacityST.value,
                                { newShapeOpacityST.value = it },
                                label = { Text("Shape opacity") }
                            )
                            // Checks the three fields and stores them under the keys that
                            // DrawingPreferences reads; a bad value is refused with a message.
                            Button(onClick = {
                                saveDrawingPreferences(prefs, newStrokeST, newShapeOpacityST, newStrokeColorST, msgST)
                            }) { Text("Save preferences") }
                            // Removes the saved keys and puts the drawing-defaults.json values back
                            // into the fields.
                            TextButton(onClick = {
                                restoreDrawingDefaults(this@MainActivity, prefs, newStrokeColorST, newStrokeST, newShapeOpacityST, msgST)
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
                            SelectableText(report)
                        }
                    }
                }
            }
        }
    }

  /*
   * Routes the main grid screen's events to shared helpers. Command buttons pass an action string,
   * the activity and a message state to runCommand. Page picks and opacity drags set the new
   * value in the page or opacity holder. The service toggle and apply buttons hand the store
   * action to runTask with a coroutine scope and the working and
   * message states. Everything lives in the companion object, so callers pass the activity and
   * Compose state holders explicitly.
   */
  // Click, label and state-update callbacks of the main grid screen.
    companion object {
        fun onHideClick(activity: MainActivity, message: MutableState<String>) = activity.runCommand(activity, message, OverlayService.HIDE)
        fun onStopClick(activity: MainActivity, message: MutableState<String>) = activity.runCommand(activity, message, OverlayService.STOP)
        /**
         * The tab and rail variants share one body: both hand the page state and the chosen text
         * to the page holder.
         */
        fun selectPage(text: String, page: MutableState<String>) { page.value = text }
        @Composable fun pageLabel(text: String, rowScope: RowScope) = Text(text)
        fun selectRailPage(text: String, page: MutableState<String>) { page.value = text }
        @Composable fun railPageLabel(text: String, rowScope: RowScope) = Text(text)
        @Composable fun permissionButtonLabel(activity: MainActivity, rowScope: RowScope) = Text(if (activity.getPermission()) "Manage overlay permission" else "Grant overlay permission")
        /**
         * From API 33 on, the POST_NOTIFICATIONS request is launched first, but the SHOW command
         * runs right away without waiting for the user's answer.
         */
        fun onNotificationsClick(notifications: ManagedActivityResultLauncher<String, Boolean>, activity: MainActivity, message: MutableState<String>) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifications.launch(Manifest.permission.POST_NOTIFICATIONS); activity.runCommand(activity, message, OverlayService.SHOW) }
        fun onServiceToggle(activity: MainActivity, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>, enabled: Boolean) { activity.runTask(scope, working, message, SetGlobalOverlayAction(activity, enabled)::run) }
        fun onOpacityChange(opacity: MutableFloatState, value: Float) { opacity.floatValue = value }
        fun onOpacityApply(activity: MainActivity, opacity: MutableFloatState, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) { activity.runTask(scope, working, message, SaveOpacityAction(activity, opacity)::run) }
        fun onShapeApply(activity: MainActivity, stroke: MutableState<String>, shapeOpacity: MutableState<String>, color: MutableState<String>, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) { activity.runTask(scope, working, message, CreateGridWithDefaults(activity, stroke, shapeOpacity, color)::invoke) }
    /**
     * PreviewBox makes the preview as wide as fits, the smaller of maxWidth and maxHeight times
     * the ratio, and aspectRatio then sets the height. In portrait with w=400 and h=800, the ratio
     * is 0.5, so a 300 x 500 box gives min(300, 250) = 250 wide by 500 tall. In landscape the
     * ratio is 2, giving min(300, 1000) = 300 wide by 150 tall. The GridView factory is remembered
     * so recomposition passes the same lambda to AndroidView.
     */
        // Fits the grid preview into the available box, keeping the display's aspect ratio for the chosen orientation.
        val PreviewBox: @Composable BoxWithConstraintsScope.(Float,Float,Configuration,Float,MutableState<Boolean>,MutableIntState)->Unit={h,w,c,o,landscape,bg->
            val ratio=if(landscape.value)h/w else w/h; val boxWidth=minOf(maxWidth,maxHeight*ratio)
            AndroidView(remember<(Context)->GridView>{{GridView(it)}},Modifier.width(boxWidth).aspectRatio(ratio).background(listOf(Color(0xFF999999),Color.White,Color(0xFF14181D))[bg.intValue]),remember(c,h,w,o){{v:GridView->v.setConfiguration(c);v.setLogicalWidth(if(landscape.value)h else w);v.setLogicalHeight(if(landscape.value)w else h);v.setGlobalOpacity(o);v.invalidate()}})
        }
        /**
         * nextBackground cycles the index 0, 1, 2, 0 by taking the remainder after dividing by 3.
         * This keeps it valid for the three-entry label list here and the three-colour list in
         * PreviewBox. Any other value would throw IndexOutOfBoundsException.
         */
        @Composable fun RowScope.BackgroundText(bg:MutableIntState){Text(listOf("Neutral","Light","Dark")[bg.intValue])}; fun nextBackground(bg:MutableIntState){bg.intValue=(bg.intValue+1)%3}; @Composable fun RowScope.OrientationText(o:MutableState<Boolean>){Text(if(o.value)"Landscape" else "Portrait")}; fun toggleOrientation(o:MutableState<Boolean>){o.value=!o.value}
    }

  /*
   * Renders one preset as a Compose card within MainActivity: a title that flags the library's
   * active preset, a summary line, and a row of eight action buttons. The card keeps no state of its
   * own. Each action writes into MutableState holders passed in by the caller, so what Preview,
   * Rename, Edit and Delete lead to depends on how the caller reads those values. Run and Start go
   * through runTask with the shared working and message states. Export serializes the
   * configuration and opens a create-document picker through the supplied launcher.
   */
    // Card content for a single preset, with its row of action buttons.
    @Composable
    private fun ColumnScope.PresetCard(
        p: Preset,
        library: State<Library>,
        scope: CoroutineScope,
        activity: MainActivity,
        exportFile: ManagedActivityResultLauncher<Intent, ActivityResult>,
        working: MutableState<Boolean>,
        message: MutableState<String>,
        preview: MutableState<Preset?>,
        rename: MutableState<Preset?>,
        renameText: MutableState<String>,
        exportText: MutableState<Pair<String, String>?>,
        editor: MutableState<Boolean>,
        name: MutableState<String>,
        candidate: MutableState<Configuration?>,
        page: MutableState<Int>,
        delete: MutableState<Preset?>,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Active status is decided by id, not object identity. A preset named "Night" whose id
            // equals library.value.activeId shows "Night | Active".
            Text(
                p.name + if (p.id == library.value.activeId) " | Active" else "",
                style = MaterialTheme.typography.titleMedium,
            )
            Text("${p.configuration.shapes.size} shapes | modified ${p.modified}")
            // Eight buttons can be wider than the card, so the row scrolls horizontally instead of
            // clipping.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick =
                        {
                            runTask(scope, working, message) {
                                runPreset(activity, p)
                                "${p.name} submitted"
                            }
                        },
                    enabled = !working.value,
                ) { Text("Run") }
                // Tapping Preview on the preset already shown, matched by id, clears the preview.
                // Tapping it on any other preset switches the preview to that one.
                TextButton(
                    onClick =
                        {
                            preview.value =
                                if (preview.value?.id == p.id) null else p
                        },
                ) { Text("Preview") }
                // renameText is seeded with the current name before the rename target is set, so
                // both states hold this preset's values together.
                TextButton(onClick = { renameText.value = p.name; rename.value = p }) {
                    Text("Rename")
                }
                TextButton(
                    onClick =
                        {
                            runTask(scope, working, message) {
                                startPreset(activity, p)
                                "${p.name} start order submitted"
                            }
                        },
                    enabled = !working.value,
                ) { Text("Start") }
                TextButton(
                    onClick = {
                        val data = """{"version":1,"preset":${p.configuration.encode()}}"""
                        exportText.value = safeFileName(p.name, "preset") to data
                        exportFile.launch(
                            Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/json")
                                .putExtra(Intent.EXTRA_TITLE, "${safeFileName(p.name, "preset")}.json"),
                        )
                    },
                ) { Text("Export") }
                TextButton(
                    onClick = {
                        message.value =
                            activity.presetMessage(p.id) ?: "No message yet. Start the preset to collect messages."
                    },
                ) { Text("Message") }
                TextButton(
                    onClick = { candidate.value = p.configuration; name.value = p.name; editor.value = true; page.value = 0 },
                ) { Text("Edit") }
                TextButton(
                    onClick = { delete.value = p },
                ) { Text("Delete") }
            }
        }
    }

  /*
   * Handles events from a Compose UI that manages saved presets and drawing settings. Each handler
   * receives the screen's state holders and updates them through setter helpers, launches a file
   * picker, copies text, or passes a block to scope.runTask along with the working and message
   * states. Preset actions cover preview, rename, duplicate, export, copy, edit and delete. Editing
   * loads a preset's JSON into the editor on the "Import JSON" page, where it can be applied or
   * saved as a new preset. Drawing settings are checked and then stored in SharedPreferences, or
   * reset from a bundled asset.
   */

    // The holder readers and writers and the store jobs that the handlers below call.
    private fun MutableState<String>.editorText() = getEditor(this)
    private fun MutableState<String>.presetNameText() = getName(this)
    private fun MutableState<String>.strokeText() = getStroke(this)
    private fun MutableState<String>.shapeOpacityText() = getShapeOpacity(this)
    private fun MutableState<String>.colorText() = getColor(this)
    private fun MutableState<String>.screenshotWidthText() = getScreenshotWidth(this)
    private fun MutableState<String>.screenshotHeightText() = getScreenshotHeight(this)
    @JvmName("setMessageText") private fun MutableState<String>.setMessage(value: String) = setMessage(this, value)
    private fun MutableState<Boolean>.isWorking() = getWorking(this)
    private fun State<Library>.libraryOf() = getLibrary(this)
    private fun setPresetName(name: MutableState<String>, value: String) = setName(name, value)
    @JvmName("runScopeTask") private fun CoroutineScope.runTask(working: MutableState<Boolean>, message: MutableState<String>, task: suspend () -> String) = runTask(this, working, message, task)
    private fun copyText(message: MutableState<String>, text: String) = copyText(this, message, text)
    private fun duplicatePresetBlock(preset: Preset): suspend () -> String = DuplicatePresetWithMessage(this, preset)::invoke
    private fun validateEditorBlock(snapshot: String, editor: MutableState<String>, candidate: MutableState<Configuration?>, preview: MutableState<Configuration?>): suspend () -> String = ValidateSnapshotAction(snapshot, editor, candidate, preview)::run
    private fun savePresetBlock(presetName: String, snapshot: String, page: MutableState<String>): suspend () -> String = SavePresetAction(this, presetName, snapshot, page)::run
    private fun deletePresetBlock(preset: Preset, delete: MutableState<Preset?>): suspend () -> String = DeletePresetLambda(this, preset, delete)::invoke

    // PresetCard's jobs: Run activates the preset and starts the overlay, Start only starts it.
    private suspend fun runPreset(activity: MainActivity, p: Preset) { ActivatePresetWithMessage(p, activity)(); startPreset(activity, p) }
    private fun startPreset(activity: MainActivity, p: Preset) = OverlayService.command(activity, OverlayService.SHOW)
    private fun safeFileName(name: String, fallback: String) = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifEmpty { fallback }
    private fun presetMessage(id: String): String? = if (store.state.value.activeId != id) null
        else OverlayStatus.error.ifEmpty { "Attached: ${OverlayStatus.attached}; last reload ${OverlayStatus.reload}" }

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
        // Reads the editor text before the task starts, so the check uses the text as it was at
        // the click, even if the user keeps typing.
        val snapshot = editor.editorText()

        scope.runTask(working, message) { validateEditorBlock(snapshot, editor, candidate, preview).invoke() }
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

  /*
   * Compose UI for this activity: a permission-request launcher, a screen that runs background jobs
   * and shows a rename dialog, and two display helpers. GridApp keeps a working flag and a message
   * in remembered state. Its local task function launches a coroutine that sets the flag, stores the
   * block's returned string or the exception's text as the message, then clears the flag. The rename
   * dialog's confirm button goes through task, so it is disabled while any job runs.
   */

    /**
     * Takes a permission name string as input and is remembered across recompositions.
     */
    @Composable
    private fun rememberPermissionLauncher(): ManagedActivityResultLauncher<String, Boolean> {
        val contract = ActivityResultContracts.RequestPermission()
        // The permission result is not used.
        return rememberLauncherForActivityResult(contract) {}
    }

    @Composable
    private fun GridApp() {
        val scope = rememberCoroutineScope()
        val activity = this@MainActivity
        // While true, the dialog's confirm button is disabled, so a second job cannot start from
        // it.
        val workingST = remember { mutableStateOf(false) }
        val msgST = remember { mutableStateOf("") }
        var working by workingST
        var message by msgST
        var rename by remember { mutableStateOf<Preset?>(null) }
        var renameText by remember { mutableStateOf("") }

        // Runs a background job and shows the message it returns.
        fun task(block: suspend () -> String) {
            // The coroutine belongs to the composition's scope and is cancelled if GridApp leaves
            // composition.
            scope.launch {
                working = true
                // A thrown Exception becomes the message: its text, or its simple class name when
                // the text is null, e.g. "IllegalStateException".
                message = try {
                    block()
                } catch (error: Exception) {
                    error.message ?: error.javaClass.simpleName
                }
                working = false
            }
        }

        // The dialog is composed only while rename holds a preset; dismiss, cancel and confirm all
        // set it to null.
        rename?.let { p ->
            AlertDialog(
                onDismissRequest = { rename = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            task {
                                // The text is read before the dialog closes. For a preset named A
                                // and the text B, the message becomes "A → B".
                                val newName = renameText
                                rename = null
                                "${p.name} → $newName"
                            }
                        },
                        enabled = !working
                    ) { Text("変更") }
                },
                dismissButton = {
                    TextButton(onClick = { rename = null }) { Text("キャンセル") }
                },
                text = {
                    OutlinedTextField(
                        value = renameText,
                        onValueChange = { renameText = it }
                    )
                }
            )
        }

        // The holders of the whole screen, which gridAppContent reads and writes.
        val pages = listOf("Dashboard", "Presets", "Import JSON", "Applications", "Settings", "Diagnostics")
        val page = remember { mutableStateOf("Dashboard") }
        val library = store.state.collectAsState()
        val opacity = remember { mutableFloatStateOf(library.value.opacity) }
        LaunchedEffect(library.value.opacity) { opacity.floatValue = library.value.opacity }
        val prefs = remember { getSharedPreferences("settings", MODE_PRIVATE) }
        val drawing = remember { DrawingPreferences.read(activity) }
        val stroke = remember { mutableStateOf("${drawing.width}") }
        val shapeOpacity = remember { mutableStateOf("${drawing.opacity}") }
        val color = remember { mutableStateOf(drawing.color) }
        val jsonText = remember { mutableStateOf("") }
        val candidate = remember { mutableStateOf<Configuration?>(null) }
        val preview = remember { mutableStateOf<String?>(null) }
        val renaming = remember { mutableStateOf<String?>(null) }
        val renamingText = remember { mutableStateOf("") }
        val exportText = remember { mutableStateOf("") }
        val pendingName = remember { mutableStateOf("") }
        val delete = remember { mutableStateOf<String?>(null) }
        val screenshotWidth = remember { mutableStateOf(prefs.getString("screenshotWidth", "") ?: "") }
        val screenshotHeight = remember { mutableStateOf(prefs.getString("screenshotHeight", "") ?: "") }
        // Asked before the overlay starts; the overlay starts whatever the answer.
        val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { runCommand(activity, msgST, OverlayService.SHOW) }
        val exportDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { onExportPicked(activity, exportText, scope, workingST, msgST, it) }
        val importDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { onImportPicked(activity, jsonText, candidate, page, scope, workingST, msgST, it) }
        val loadExample = { jsonText.value = store.seed(); candidate.value = null; page.value = "Import JSON" }
        // Text shared to or opened with the app lands in the editor; a failure is shown as an error.
        LaunchedEffect(incoming) { if (incoming.isNotEmpty()) { jsonText.value = incoming; candidate.value = null; page.value = "Import JSON"; incoming = "" } }
        LaunchedEffect(incomingError) { if (incomingError.isNotEmpty()) msgST.value = "Error: $incomingError" }
        preview.value?.let { id -> library.value.presets.firstOrNull { it.id == id }?.let { PreviewDialog(it.configuration, library.value.opacity) { preview.value = null } } }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            gridAppContent(pages, page, opacity, scope, prefs, workingST, msgST, library, notifications, jsonText, candidate,
                stroke, shapeOpacity, color, exportDocument, preview, renaming, renamingText, exportText, pendingName, delete,
                importDocument, screenshotWidth, screenshotHeight, PermissionSettingsAction(activity), loadExample, this)
        }
    }

    @Composable
    private fun Info(label: String, value: String) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(label, color = MaterialTheme.colorScheme.primary)
                Text(value, style = MaterialTheme.typography.titleMedium)
            }
        }
    }

    @Composable
    private fun SelectableText(text: String) {
        // Lets the user select and copy the shown text.
        SelectionContainer {
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }

  /*
   * MainActivity hosts a full-screen preview of a preset. PreviewDialog keeps its orientation toggle
   * and background counter in local Compose state and turns display metrics into the short and long
   * screen sides in dp. It passes those values, the configuration and the opacity to
   * PreviewBox inside a box that fills the leftover height. The Close button and a dismiss
   * request both call onClose, so the caller decides whether the dialog stays shown.
   */

    // ===================== Preview mode =====================

    /**
     * Full-screen dialog that previews a preset at display size, with
     * buttons to switch the orientation and the background of the preview.
     */
    @Composable
    private fun PreviewDialog(c: Configuration, opacity: Float, onClose: () -> Unit) {
        // Held with remember, so both values survive recomposition but reset to portrait and
        // background 0 each time the dialog enters composition again.
        val landscape = remember { mutableStateOf(false) }
        val bg = remember { mutableIntStateOf(0) }
        val dm = displayMetrics()
        // Shorter and longer display side, in dp.
        val w = min(dm.widthPixels, dm.heightPixels).toFloat() / dm.density
        // Taking min and max makes the sides independent of the current device rotation: for
        // example, 1080x2400 px at density 2.75 gives w ≈ 392.7 dp and h ≈ 872.7 dp.
        val h = max(dm.widthPixels, dm.heightPixels).toFloat() / dm.density

        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), shape = MaterialTheme.shapes.large) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Preset preview | ${c.shapes.size} shapes",
                        style = MaterialTheme.typography.titleLarge)
                    Row {
                        TextButton(onClick = { toggleOrientation(landscape) }) {
                            OrientationText(landscape)
                        }
                        TextButton(onClick = { nextBackground(bg) }) {
                            BackgroundText(bg)
                        }
                        TextButton(onClick = onClose) { Text("Close") }
                    }
                    Text("Same native renderer | capped window opacity included. " +
                            "Live window bounds may differ from this display-sized preview.")
                    // weight(1f) gives the box only the height left after the title, buttons and
                    // note, so its constraints match the real preview area.
                    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                        // The long side h is passed before the short side w.
                        PreviewBox(h, w, c, opacity, landscape, bg)
                    }
                }
            }
        }
    }


  /*
   * Builds a plain-text diagnostic report for the grid overlay and holds Compose helpers for a grid
   * preview. The report draws on real display metrics, the overlay's current status from
   * OverlayStatus and OverlayService, and the preset state held in store. In the companion, one
   * shared boolean holder picks portrait or landscape, and PreviewBox swaps the logical width and
   * height passed to GridView when it is set. One shared index from 0 to 2 picks both the preview
   * background colour and its label, and the helpers that change these holders trigger recomposition
   * of the preview.
   */
    // Real metrics of the whole display, including system bars and cutouts.
    private fun displayMetrics():DisplayMetrics{val metrics=DisplayMetrics(); windowManager.defaultDisplay.getRealMetrics(metrics); return metrics}

    /**
     * The screenshot sizes arrive as text and are parsed with toIntOrNull, so a blank or
     * non-numeric entry becomes null. A null size makes the exact-match line false and the aspect
     * line "Not specified", as does a zero or negative height. For a 1080 x 2400 display, a 2160 x
     * 4800 screenshot fails the exact match, but both ratios are 0.45, so the aspect check passes
     * within its 0.001 tolerance. The flags line prints the hex value of the four flag constants
     * ORed together. The validation line depends only on whether an active preset exists.
     */
    private fun diagnostics(sw:String,sh:String):String{val d=displayMetrics(); val s=store.state.value; val rw=sw.toIntOrNull(); val rh=sh.toIntOrNull(); return buildString{appendLine("TG Grid ${BuildConfig.VERSION_NAME}"); appendLine("Android ${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT}"); appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}"); appendLine("Display-reported full resolution: ${d.widthPixels} x ${d.heightPixels} px"); appendLine("Logical full display: ${d.widthPixels/d.density} x ${d.heightPixels/d.density} dp"); appendLine("Density: ${d.density}; DPI: ${d.densityDpi}"); appendLine("Orientation: ${resources.configuration.orientation}"); appendLine("Activity bounds: ${if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) windowManager.currentWindowMetrics.bounds else "See full display"}"); appendLine("Overlay actual window: ${OverlayStatus.bounds}"); appendLine("Insets/cutouts: ${OverlayStatus.insets}"); appendLine("Permission: ${Settings.canDrawOverlays(this@MainActivity)}"); appendLine("Service running: ${OverlayStatus.running}"); appendLine("Overlay attached: ${OverlayStatus.attached}; temporarily hidden: ${OverlayStatus.hidden}"); appendLine("Window opacity: ${OverlayStatus.alpha}; maximum: ${OverlayService.maximumOpacity(this@MainActivity)}"); appendLine("Active preset: ${s.active?.name ?: "None"}"); appendLine("Global enable: ${s.enabled}; requested opacity: ${s.opacity}"); appendLine("Active shapes: ${s.activeShapes}"); appendLine("Active overlay windows: ${if(OverlayStatus.attached) 1 else 0}"); appendLine("Touch flags: NOT_TOUCHABLE | NOT_FOCUSABLE | LAYOUT_IN_SCREEN | LAYOUT_NO_LIMITS (0x${(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS).toString(16)})"); appendLine("Configuration validation: ${if(s.active!=null) "Valid schema 1" else "No active preset"}"); appendLine("Last configuration reload: ${OverlayStatus.reload}"); appendLine("Screenshot reference: ${sw} x ${sh} px"); appendLine("Screenshot matches full display: ${rw==d.widthPixels && rh==d.heightPixels}"); appendLine("Screenshot aspect matches: ${if(rw != null && rh != null && rh > 0) abs(rw.toDouble()/rh - d.widthPixels.toDouble()/d.heightPixels) < 0.001 else "Not specified"}"); appendLine("Errors: ${OverlayStatus.error}; ${store.error}"); appendLine("Attached does not prove visibility over a protected app. Android may hide overlays or kill the service after permission revocation. Resolution is current OS display mode, not a guaranteed hardware panel mode."); append("Captured: ${Instant.now()}")}}

}
