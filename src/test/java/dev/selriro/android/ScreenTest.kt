/*
 * Compose UI tests that drive the real MainActivity under Robolectric with native graphics. Each
 * step finds a node by its visible text, scrolls to it when asked, clicks it and waits for idle.
 * The outcome is checked against the activity's PresetStore, the clipboard, the "settings" shared
 * preferences, the started activities and services, and the content resolver streams. The fresh
 * rule wraps the compose rule, so the app state is set up before the activity launches.
 */
package dev.selriro.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    /**
     * Order 0 makes this rule the outer one, so freshApp and the overlay permission take effect
     * before the order-1 rule launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() { override fun evaluate() { freshApp(); ShadowSettings.setCanDrawOverlays(true); base.evaluate() } }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val json = """{"schemaVersion":1,"shapes":[{"id":"c","type":"circle","x":0,"y":0,"radius":50}]}"""
    /**
     * Read through the activity each time, because recreate replaces the activity.
     */
    private val store get() = rule.activity.store
    private val clipboard get() = rule.activity.getSystemService(ClipboardManager::class.java)
    private val prefs get() = rule.activity.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Polls for up to 5000 ms for at least one node with the text. With substring set, a partial
     * match is enough. If nothing appears in time, waitUntil throws and the test fails.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String, scroll: Boolean = true) {
        // Clicks the first match. Pass scroll = false for nodes with no scrollable ancestor, where
        // performScrollTo would throw.
        shows(text); rule.onAllNodesWithText(text)[0].apply { if (scroll) performScrollTo() }.performClick(); rule.waitForIdle()
    }
    /**
     * onNodeWithText needs exactly one matching node, so each label must be unique on screen when
     * this is called.
     */
    private fun type(label: String, text: String) { rule.onNodeWithText(label).performScrollTo().performTextReplacement(text); rule.waitForIdle() }
    /**
     * Imports the preset straight into the store after the dashboard is up, without going through
     * the UI; waitForIdle lets the screens recompose with it.
     */
    private fun preset(): String { shows("Dashboard"); return store.import("Grid", json).also { rule.waitForIdle() } }
    private fun pick(uri: Uri) {
        val activity = shadowOf(rule.activity)
        // Answers the last activity started for a result with RESULT_OK and the uri, as a file
        // picker would.
        rule.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun newPresetAndActivate() {
        shows("Dashboard"); click("Presets"); click("New preset"); shows("Preset created")
        val created = store.state.value.presets.single()
        // A new preset takes its shape color from the saved drawing defaults.
        assertEquals(DrawingPreferences.defaults(rule.activity).color, created.configuration.shapes.first().text("color"))
        click("Activate"); shows("Active")
        assertEquals(created.id, store.state.value.activeId)
    }

    @Test fun previewOpensWithItsControls() {
        // The dialog title carries the shape count, here 1 from the circle JSON.
        preset(); click("Presets"); click("Preview"); shows("Preset preview | 1 shapes")
        click("Portrait", false); shows("Landscape"); click("Neutral", false); shows("Light")
        click("Close", false)
        assertTrue(rule.onAllNodesWithText("Preset preview | 1 shapes").fetchSemanticsNodes().isEmpty())
    }

    @Test fun renameSavesTheNewName() {
        val id = preset(); click("Presets"); click("Rename")
        // The name appears twice while renaming; the second match is the node whose text is
        // replaced.
        rule.onAllNodesWithText("Grid")[1].performTextReplacement("Renamed"); click("Save name")
        rule.waitUntil { store.state.value.presets.single { it.id == id }.name == "Renamed" }
    }

    @Test fun exportWritesThePresetJsonToThePickedFile() {
        val id = preset(); click("Presets"); click("Export")
        val uri = Uri.parse("content://files/grid.json"); val out = ByteArrayOutputStream()
        // The shadow resolver hands this stream to whatever writes to the uri, so the exported
        // bytes can be read back from out.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        pick(uri); shows("Configuration exported")
        // The file must hold exactly the text that exportJson returns.
        assertEquals(store.exportJson(id), out.toString(Charsets.UTF_8))
    }

    @Test fun openFileLoadsTheEditor() {
        shows("Dashboard"); click("Import JSON"); click("Open file")
        val uri = Uri.parse("content://files/in.json")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, json.byteInputStream())
        pick(uri); shows("File loaded. Validate to preview."); shows(json)
    }

    @Test fun editValidateAndSaveAsANewPreset() {
        preset(); click("Presets"); click("Edit"); shows("Configuration JSON")
        type("Preset name", "Copy"); click("Validate"); shows("Configuration is valid"); shows("Validated | 1 shapes")
        click("Save preset"); shows("Preset saved")
        assertEquals(listOf("Grid", "Copy"), store.state.value.presets.map { it.name })
    }

    @Test fun sharedTextLandsInTheEditor() {
        shows("Dashboard")
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, json)
        // Delivers a share intent to the running activity, as if another app had shared text while
        // it was open.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, shared) }
        shows(json); shows("Configuration JSON")
    }

    @Test fun pasteLoadsTheClipboardAndRefusesAnEmptyOne() {
        // The clipboard starts empty, so the first Paste must show the error before any text is
        // set.
        shows("Dashboard"); click("Import JSON"); click("Paste"); shows("Error: Clipboard has no text")
        clipboard.setPrimaryClip(ClipData.newPlainText("x", json)); click("Paste")
        shows("Clipboard loaded. Validate to preview."); shows(json)
    }

    @Test fun copyJsonAndDiagnosticsFillTheClipboard() {
        val id = preset(); click("Presets"); click("Copy JSON"); shows("Copied to clipboard")
        assertEquals(store.exportJson(id), clipboard.primaryClip!!.getItemAt(0).text)
        click("Diagnostics"); click("Copy diagnostics"); shows("Diagnostics copied")
        // No preset was activated, so the diagnostics report none.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("Active preset: None"))
    }

    @Test fun drawingPreferencesSurviveARestartAndResetRestoresTheAsset() {
        shows("Dashboard"); click("Settings"); type("Stroke width", "3.5"); click("Save preferences")
        shows("Drawing preferences saved")
        // recreate builds a new activity, so 3.5 can only come back from stored preferences.
        rule.activityRule.scenario.recreate(); click("Settings"); shows("3.5")
        click("Reset"); shows("New drawing defaults restored"); shows("1.0")
        // Reset removes the drawingWidth key rather than writing the default value into it.
        assertFalse(prefs.contains("drawingWidth"))
    }

    @Test fun screenshotSizeIsSavedAndReported() {
        shows("Dashboard"); click("Settings"); type("Screenshot width px", "1080"); type("Screenshot height px", "2400")
        click("Save screenshot size"); shows("Screenshot size saved")
        // The screenshot size is stored as a string preference.
        assertEquals("2400", prefs.getString("screenshotHeight", null))
        click("Diagnostics"); shows("Screenshot reference: 1080 x 2400 px", substring = true)
    }

    @Test fun dashboardButtonsReachThePermissionPageAndTheService() {
        val id = preset(); store.activate(id)
        click("Overlay permission settings")
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:${rule.activity.packageName}", settings.dataString)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Notification permission is granted before Start overlay is clicked, and that click is
        // expected to start the service with SHOW.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Start overlay")
        // nextStartedService takes the oldest started service off the shadow's queue, so each
        // click is checked in order.
        assertEquals(OverlayService.SHOW, shadowOf(app).nextStartedService.action)
        click("Hide")
        assertEquals(OverlayService.HIDE, shadowOf(app).nextStartedService.action)
    }

    @Test fun badInputShowsTheCodesErrorMessages() {
        shows("Dashboard"); click("Import JSON"); type("Configuration JSON", "{"); click("Validate"); shows("Error:", substring = true)
        // After invalid JSON, no Save preset button is offered.
        assertTrue(rule.onAllNodesWithText("Save preset").fetchSemanticsNodes().isEmpty())
        click("Settings"); type("Stroke width", "wide"); click("Save preferences"); shows("Error: Invalid drawing properties")
        // Creating a preset with the invalid saved width shows an error containing "wide", and the
        // store stays empty.
        click("Presets"); click("New preset"); shows("wide", substring = true)
        assertTrue(store.state.value.presets.isEmpty())
    }
}
