/*
 * Robolectric tests that run with native graphics, so the bitmaps hold real rendered pixels. Each
 * service test builds OverlayService with a ServiceController, lets the main looper run the store
 * collector, and then checks three things: the windows that the WindowManager shadow holds, the
 * OverlayStatus fields, and the last foreground notification. setUp grants the overlay permission
 * before any service starts, and only the missing-permission test takes it back. The last test
 * renders a GridView directly to check where each shape type lands.
 */
package dev.selriro.android

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    private lateinit var context: Context
    private lateinit var store: PresetStore
    /**
     * One red circle of radius 50 at the origin, with a 4 dp stroke.
     */
    private val circle = """{"schemaVersion":1,"shapes":[{"id":"c","type":"circle","x":0,"y":0,"radius":50,"color":"#FF0000","strokeWidth":4}]}"""
    /**
     * One blue horizontal line at y 50, with a 4 dp stroke; the redraw test switches to it from
     * the circle.
     */
    private val line = """{"schemaVersion":1,"shapes":[{"id":"h","type":"horizontalLine","y":50,"color":"#0000FF","strokeWidth":4}]}"""

    @Before fun setUp() {
        context = freshApp(); store = PresetStore.get(context); ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * create() runs onCreate, which starts collecting the store; startCommand then runs
     * onStartCommand. A null action falls to the show branch.
     */
    private fun service(action: String? = null) = Robolectric.buildService(OverlayService::class.java, Intent(context, OverlayService::class.java).setAction(action)).create().startCommand(0, 1)
    private fun notification(controller: ServiceController<OverlayService>) = shadowOf(controller.get()).lastForegroundNotification
    /**
     * The collector runs on Dispatchers.Main, so store changes reach the window only after the
     * main looper has run its queued work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
    /**
     * Setting the logical size equal to the pixel size makes GridView's density exactly 1, so
     * stroke widths are in pixels. For 400 x 200, density = 400 / 400 = 1. layout gives the view
     * its bounds, because it is drawn here without a measure pass.
     */
    private fun render(view: GridView, w: Int = 400, h: Int = 200): Bitmap {
        view.setLogicalWidth(w.toFloat()); view.setLogicalHeight(h.toFloat()); view.layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test fun startShowsTheActivePresetInOneTouchThroughWindow() {
        store.activate(store.import("Circle", circle))
        service(); idle()
        val view = views().single() as GridView
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertTrue(OverlayStatus.running && OverlayStatus.attached)
        assertEquals(TouchPolicy.windowAlpha(1f, OverlayService.maximumOpacity(context)), params.alpha)
        // OR-ing in 0xFF000000 forces full alpha, so only the colour channels are compared,
        // whatever alpha the anti-aliased stroke leaves at (250, 100).
        assertEquals(Color.RED, render(view).getPixel(250, 100) or 0xFF000000.toInt())
    }

    @Test fun hideShowAndStop() {
        store.activate(store.import("Circle", circle))
        val controller = service(); idle()
        // The intent carries only the action; the controller delivers it to the same service's
        // onStartCommand with a new start id.
        controller.withIntent(Intent(OverlayService.HIDE)).startCommand(0, 2); idle()
        assertTrue(views().isEmpty()); assertTrue(OverlayStatus.hidden && OverlayStatus.running)
        // While hidden, the first notification action offers Show in place of Hide.
        assertEquals(listOf("Show", "Next preset", "Stop"), notification(controller).actions.map { it.title.toString() })
        controller.withIntent(Intent(OverlayService.SHOW)).startCommand(0, 3); idle()
        assertEquals(1, views().size); assertFalse(OverlayStatus.hidden)
        controller.withIntent(Intent(OverlayService.STOP)).startCommand(0, 4); idle()
        // stopSelf is only recorded by the shadow; onDestroy runs when the test calls destroy on
        // the next line.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        // onDestroy removes the window and clears both running and attached.
        assertTrue(views().isEmpty()); assertFalse(OverlayStatus.running || OverlayStatus.attached)
    }

    @Test fun storeChangesRedrawTheWindow() {
        val a = store.import("Circle", circle); val b = store.import("Line", line); store.activate(a)
        service(); idle()
        val view = views().single() as GridView
        // The view captured before activate is the one redrawn: show reuses the attached GridView
        // rather than adding a second window.
        store.activate(b); idle()
        assertEquals(Color.BLUE, render(view).getPixel(200, 50) or 0xFF000000.toInt())
        store.setOpacity(0.3f); idle()
        assertEquals(0.3f, (view.layoutParams as WindowManager.LayoutParams).alpha, 0.001f)
        store.setEnabled(false); idle()
        // With the global flag off, show passes a null configuration, so the pixel is fully
        // transparent (0) while the window stays attached.
        assertEquals(0, render(view).getPixel(200, 50))
        // A second controller works on the same shared store. Here next moves from b back to a,
        // because the list has only two presets, and the notification text follows the new active
        // name.
        val next = service(OverlayService.NEXT); idle()
        assertEquals(a, store.state.value.activeId)
        assertEquals("Circle", notification(next).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun missingPermissionIsReportedNotThrown() {
        ShadowSettings.setCanDrawOverlays(false)
        service(); idle()
        assertTrue(views().isEmpty())
        // The permission check throws inside show, and show's catch stores the message with the
        // "Overlay: " prefix, so no window is added.
        assertEquals("Overlay: Display over other apps permission is missing", OverlayStatus.error)
    }

    @Test fun shapesAreDrawnWhereCoordinatesPutThem() {
        // A GridView with no service or window, drawn only through render.
        val view = GridView(context)
        view.setConfiguration(Configuration.parse("""{"schemaVersion":1,"globalOpacity":1,"shapes":[
            {"id":"v","type":"verticalLine","x":-50,"color":"#00FF00","strokeWidth":2},
            {"id":"l","type":"line","x":0,"y":0,"x1":-50,"y1":0,"x2":50,"y2":0,"rotation":90,"color":"#0000FF","strokeWidth":2},
            {"id":"r","type":"rectangle","x":50,"y":0,"width":40,"height":40,"color":"#FFFFFF","fillColor":"#FF0000","fillOpacity":1,"strokeWidth":1},
            {"id":"off","type":"point","x":50,"y":50,"enabled":false,"color":"#FFFFFF"}]}"""))
        val bitmap = render(view)
        // The test expects the vertical line at x -50 to land in pixel column 100 of a 400 px wide
        // view.
        assertEquals(Color.GREEN, bitmap.getPixel(100, 20))
        // Rotated by 90 degrees, the horizontal line stands vertical through the center.
        assertEquals(Color.BLUE, bitmap.getPixel(200, 80))
        // After the rotation nothing is left at the line's unrotated position (150, 100).
        assertEquals(0, bitmap.getPixel(150, 100))
        assertEquals(Color.RED, bitmap.getPixel(300, 100))
        // The rectangle's half height is 40 * 200 / 400 = 20, so it is 40 px tall and cannot cover
        // both row 100 and row 50.
        assertEquals(0, bitmap.getPixel(300, 50))
        view.setGlobalOpacity(0f)
        // A global opacity of 0 makes every paint alpha 0, so the green line disappears.
        assertNotEquals(Color.GREEN, render(view).getPixel(100, 20))
    }
}
