/*
 * Routes the main grid screen's events to shared helpers. Command buttons pass an action string,
 * the activity and a message state to gridAppCommand. Page picks and opacity drags forward the new
 * value to gridAppLambda6 or gridAppLambda39. The service toggle and apply buttons have the
 * activity build a block, then hand it to gridAppTask with a coroutine scope and the working and
 * message states. Everything lives in the companion object, so callers pass the activity and
 * Compose state holders explicitly.
 */
package dev.selriro.android

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Click, label and state-update callbacks of the main grid screen.
class MainActivity : ComponentActivity() {
    companion object {
        fun onHideClick(activity: MainActivity, message: MutableState<String>) = gridAppCommand(activity, message, "dev.selriro.HIDE")
        fun onStopClick(activity: MainActivity, message: MutableState<String>) = gridAppCommand(activity, message, "dev.selriro.STOP")
        /**
         * The tab and rail variants share one body: both hand the page state and the chosen text
         * to gridAppLambda6.
         */
        fun selectPage(text: String, page: MutableState<String>) { gridAppLambda6(page, text) }
        @Composable fun pageLabel(text: String, rowScope: RowScope) = Text(text)
        fun selectRailPage(text: String, page: MutableState<String>) { gridAppLambda6(page, text) }
        @Composable fun railPageLabel(text: String, rowScope: RowScope) = Text(text)
        @Composable fun permissionButtonLabel(activity: MainActivity, rowScope: RowScope) = Text(if (activity.getPermission()) "Manage overlay permission" else "Grant overlay permission")
        /**
         * From API 33 on, the POST_NOTIFICATIONS request is launched first, but the SHOW command
         * runs right away without waiting for the user's answer.
         */
        fun onNotificationsClick(notifications: ManagedActivityResultLauncher<String, Boolean>, activity: MainActivity, message: MutableState<String>) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifications.launch(Manifest.permission.POST_NOTIFICATIONS); gridAppCommand(activity, message, "dev.selriro.SHOW") }
        fun onServiceToggle(activity: MainActivity, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>, v: Boolean) { gridAppTask(scope, working, message, activity.gridAppBlock4(v)) }
        fun onOpacityChange(opacity: MutableFloatState, value: Float) { gridAppLambda39(opacity, value) }
        fun onOpacityApply(activity: MainActivity, opacity: MutableFloatState, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) { gridAppTask(scope, working, message, activity.gridAppBlock6(opacity)) }
        fun onShapeApply(activity: MainActivity, stroke: MutableState<String>, shapeOpacity: MutableState<String>, color: MutableState<String>, scope: CoroutineScope, working: MutableState<Boolean>, message: MutableState<String>) { gridAppTask(scope, working, message, activity.gridAppBlock8(stroke, shapeOpacity, color)) }
    }
}
