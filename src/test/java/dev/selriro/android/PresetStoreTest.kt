/*
 * Tests PresetStore on its own, with a new instance per test. Each test calls the store's
 * operations and checks state.value after them. Persistence is checked by building a second store
 * over the same files. Failing calls must throw a message that says why and leave the state
 * exactly as it was.
 */
package dev.selriro.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetStoreTest {
    private lateinit var store: PresetStore
    /**
     * Two shapes, one of them disabled, so an active preset built from this JSON counts 1 active
     * shape.
     */
    private val grid = """{"schemaVersion":1,"shapes":[{"id":"a","type":"circle","radius":10},{"id":"b","type":"point","enabled":false}]}"""

    /**
     * The constructor is called directly rather than PresetStore.get, so no instance is shared
     * between tests.
     */
    @Before fun setUp() { store = PresetStore(freshApp()) }

    /**
     * The state is captured before the call and compared after it, so a failing operation that
     * changed anything, even while throwing the right message, still fails the test.
     */
    private fun failsWith(text: String, block: () -> Unit) {
        val before = store.state.value
        try { block(); fail("no error") } catch (e: Exception) { assertTrue(e.message, e.message!!.contains(text)) }
        assertEquals(before, store.state.value)
    }

    @Test fun createUsesTheDefaultGridWithTheDrawingValues() {
        // The arguments are the stroke color, the stroke width and the opacity, as the next
        // assertion reads them back.
        val id = store.create("#112233", 3.0, 0.7f)
        val shapes = store.state.value.presets.single { it.id == id }.configuration.shapes
        assertEquals(Configuration.parse(store.seed()).shapes.size, shapes.size)
        // Every seeded shape takes the given color, width and opacity, and its fillOpacity is 0.
        assertTrue(shapes.all { it.text("color") == "#112233" && it.number("strokeWidth") == 3.0 && it.number("opacity") == 0.7 && it.number("fillOpacity") == 0.0 })
    }

    @Test fun importActivateAndNextCycle() {
        // The name " A " is expected to be stored trimmed as "A".
        val a = store.import(" A ", grid); val b = store.import("B", grid)
        assertEquals("A", store.state.value.presets.first().name)
        store.activate(a)
        assertEquals(1, store.state.value.activeShapes)
        store.next(); assertEquals(b, store.state.value.activeId)
        // next wraps: with two presets, a second call returns to the first.
        store.next(); assertEquals(a, store.state.value.activeId)
    }

    @Test fun renameDuplicateAndExport() {
        val a = store.import("A", grid)
        store.rename(a, "Renamed")
        assertEquals("Renamed", store.state.value.presets.single().name)
        // A copy is made by importing the exported JSON under a new name.
        val copy = store.import("Renamed copy", store.exportJson(a))
        // The parsed configurations are compared rather than the JSON text, so only the content
        // has to match.
        assertEquals(Configuration.parse(grid), Configuration.parse(store.exportJson(copy)))
        assertEquals(2, store.state.value.presets.size)
    }

    @Test fun deletingTheActivePresetClearsActivation() {
        val a = store.import("A", grid); store.activate(a)
        store.delete(a)
        assertNull(store.state.value.activeId)
        assertTrue(store.state.value.presets.isEmpty())
    }

    @Test fun enabledOpacityAndPresetsSurviveANewStore() {
        val a = store.import("A", grid); store.activate(a); store.setEnabled(false); store.setOpacity(0.4f)
        val again = PresetStore(appContext())
        // Library equality covers all four fields, so presets, active id, enabled flag and opacity
        // must all reload.
        assertEquals(Library(store.state.value.presets, a, false, 0.4f), again.state.value)
    }

    @Test fun corruptLibraryLoadsTheLastValidCopy() {
        val a = store.import("A", grid)
        val files = appContext().filesDir
        // Only presets.json is broken; the new store is expected to restore the imported preset
        // and report the recovery in error.
        File(files, "presets.json").writeText("{broken")
        val again = PresetStore(appContext())
        assertEquals(a, again.state.value.presets.single().id)
        assertTrue(again.error, again.error.startsWith("Library read failed") && again.error.endsWith("recovered last valid library"))
    }

    @Test fun invalidInputLeavesTheLibraryAndSaysWhy() {
        val a = store.import("A", grid)
        failsWith("Enter a preset name") { store.import(" ", grid) }
        failsWith("Enter a preset name") { store.rename(a, "") }
        failsWith("Unexpected JSON") { store.import("B", "{") }
        // The path shapes/1 points at the second shape, the first one to repeat an id.
        failsWith("shapes/1: Duplicate shape ID a") { store.import("B", """{"schemaVersion":1,"shapes":[{"id":"a","type":"point"},{"id":"a","type":"point"}]}""") }
        failsWith("schemaVersion") { store.import("B", """{"schemaVersion":2,"shapes":[]}""") }
        failsWith("Opacity must be in 0..1") { store.setOpacity(1.5f) }
        failsWith("Unknown preset") { store.activate("missing") }
        // A color that is not a hex value and a null width are both refused with the same message.
        failsWith("Correct drawing defaults in Settings") { store.create("red", 1.0, 1.0) }
        failsWith("Correct drawing defaults in Settings") { store.create("#FFFFFF", null, 1.0) }
        // After all the refused calls, only the first import remains.
        assertEquals(1, store.state.value.presets.size)
    }

    // The same application and files, without freshApp's reset: what a restarted process would see.
    private fun appContext() = ApplicationProvider.getApplicationContext<Context>()
}
