/*
 * The foreground service that lays one touch-through overlay window over other apps and draws the
 * active preset in it with GridView. It follows PresetStore.state, so a change of the active
 * preset, the global enable flag or the opacity redraws the window. SHOW, HIDE and STOP come as
 * Intent actions, from MainActivity or from the notification; the state goes into OverlayStatus.
 */
package dev.selriro.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.input.InputManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Any start command other than STOP re-posts the foreground notification, so the service stays
 * foreground while it runs, even when the window is hidden.
 */
class OverlayService : Service() {
    /**
     * Dispatchers.Main keeps the store collection and every WindowManager call on the main thread.
     * SupervisorJob stops a failing child from cancelling the whole scope, and onDestroy cancels
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Lazy, because the service's context is attached only after construction.
     */
    private val store by lazy { PresetStore.get(this) }
    private val windowManager by lazy { getSystemService(WindowManager::class.java) }
    /**
     * Non-null exactly while a window is attached: show sets it after addView, and remove clears
     * it.
     */
    private var view: GridView? = null
    /**
     * While true, store changes do not re-add the window that HIDE removed.
     */
    private var hidden = false
    /**
     * One params object is shared by every addView and updateViewLayout; show rewrites only its
     * alpha. NOT_TOUCHABLE lets touches reach the apps below, NOT_FOCUSABLE keeps key input there,
     * and the two LAYOUT flags let the window cover the whole screen.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        OverlayStatus.running = true
        // Each value the store emits calls show, so the first value draws the window and later
        // ones redraw it.
        scope.launch { store.state.collect { if (!hidden) show() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null action and SHOW both fall to the show branch.
        when (intent?.action) {
            // HIDE only removes the window. The service stays foreground, so the notification can
            // offer Show.
            HIDE -> { hidden = true; remove(); OverlayStatus.hidden = true }
            // STOP returns before goForeground, so no notification is posted again;
            // START_NOT_STICKY means the system does not restart the service.
            STOP -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
            // Only the active preset changes here; the redraw comes through the state collector
            // started in onCreate.
            NEXT -> try { store.next() } catch (e: Exception) { OverlayStatus.error = "Next preset: ${e.message}" }
            else -> { hidden = false; OverlayStatus.hidden = false; show() }
        }
        // Refreshes the notification text and the Show/Hide action, and answers the
        // startForeground call that startForegroundService expects.
        try { goForeground() } catch (e: Exception) { OverlayStatus.error = "Notification: ${e.message}" }
        return START_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first, so a late store value cannot re-add the window after
        // remove.
        scope.cancel()
        remove()
        OverlayStatus.running = false
        // Resets hidden, so a stopped service never reports itself as hidden.
        OverlayStatus.hidden = false
        super.onDestroy()
    }

    // Adds the window, or redraws it, with the store's active preset and the capped opacity.
    private fun show() {
        try {
            // check throws IllegalStateException with this message, and the catch below records it
            // with the "Overlay: " prefix.
            check(Settings.canDrawOverlays(this)) { "Display over other apps permission is missing" }
            val library = store.state.value
            // Real metrics include the system bar areas, matching a window laid out with no
            // limits.
            val metrics = DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
            params.alpha = TouchPolicy.windowAlpha(library.opacity, maximumOpacity(this))
            val grid = view ?: GridView(this)
            // Logical size in dp. For example, 1080 px at density 2.625 gives about 411.4, and
            // GridView divides its pixel width by this to recover the density.
            grid.setLogicalWidth(metrics.widthPixels / metrics.density)
            grid.setLogicalHeight(metrics.heightPixels / metrics.density)
            // When the global flag is off, GridView gets a null configuration and draws nothing
            // while the window stays attached.
            grid.setConfiguration(if (library.enabled) library.active?.configuration else null)
            // The first call adds the window, and later calls update it in place, so the new alpha
            // applies without a second window.
            if (view == null) { windowManager.addView(grid, params); view = grid } else windowManager.updateViewLayout(grid, params)
            OverlayStatus.attached = true
            OverlayStatus.alpha = params.alpha
            OverlayStatus.bounds = "${metrics.widthPixels} x ${metrics.heightPixels} px"
            // rootWindowInsets is null until the view is attached and laid out.
            OverlayStatus.insets = grid.rootWindowInsets?.toString() ?: "Not reported"
            OverlayStatus.reload = Instant.now().toString()
            OverlayStatus.error = ""
        } catch (e: Exception) {
            // Any failure is recorded, and whatever window was attached stays as it was.
            OverlayStatus.error = "Overlay: ${e.message}"
        }
    }

    private fun remove() {
        // A failed removeView is recorded, but view is still cleared, so the next show adds a new
        // window.
        view?.let { try { windowManager.removeView(it) } catch (e: Exception) { OverlayStatus.error = "Overlay: ${e.message}" } }
        view = null
        OverlayStatus.attached = false
        OverlayStatus.bounds = "Not attached"
    }

    private fun goForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel again with the same id does not add a second channel, so this can run
        // on every command.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Overlay", NotificationManager.IMPORTANCE_LOW))
        // Each action gets its own request code and targets this service with its action string;
        // FLAG_IMMUTABLE means the system cannot change the intent.
        fun action(title: String, action: String, code: Int) = Notification.Action.Builder(null, title,
            PendingIntent.getService(this, code, Intent(this, OverlayService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)).build()
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_grid)
            .setContentTitle("TG Grid overlay")
            .setContentText(store.state.value.active?.name ?: "No active preset")
            .setOngoing(true)
            .addAction(if (hidden) action("Show", SHOW, 1) else action("Hide", HIDE, 2))
            .addAction(action("Next preset", NEXT, 3))
            .addAction(action("Stop", STOP, 4))
            .build()
        // Notification id 1 is reused, so each call replaces the previous notification instead of
        // adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification)
    }

    companion object {
        /**
         * SHOW, HIDE, STOP and NEXT are the Intent actions that onStartCommand reads, whether they
         * come from MainActivity or from the notification buttons.
         */
        const val SHOW = "dev.selriro.SHOW"
        const val HIDE = "dev.selriro.HIDE"
        const val STOP = "dev.selriro.STOP"
        const val NEXT = "dev.selriro.NEXT"
        private const val CHANNEL = "overlay"

        /**
         * startForegroundService obliges the service to call startForeground, which onStartCommand
         * does through goForeground.
         */
        fun command(context: Context, action: String) {
            context.startForegroundService(Intent(context, OverlayService::class.java).setAction(action))
        }

        // Android 12 and later let touches pass through a window only up to this opacity.
        fun maximumOpacity(context: Context): Float =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.getSystemService(InputManager::class.java).maximumObscuringOpacityForTouch else 1f
    }
}
