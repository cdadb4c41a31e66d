/*
 * MainActivity hosts a full-screen preview of a preset. PreviewDialog keeps its orientation toggle
 * and background counter in local Compose state and turns display metrics into the short and long
 * screen sides in dp. It passes those values, the configuration and the opacity to
 * previewBoxContent inside a box that fills the leftover height. The Close button and a dismiss
 * request both call onClose, so the caller decides whether the dialog stays shown.
 */
package dev.selriro.android

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max
import kotlin.math.min

class MainActivity : ComponentActivity() {

    // ===================== Preview mode =====================

    /**
     * Full-screen dialog that previews a preset at display size, with
     * buttons to switch the orientation and the background of the preview.
     */
    @Composable
    private fun PreviewDialog(c: Configuration, opacity: Float, onClose: () -> Unit) {
        // Held with remember, so both values survive recomposition but reset to portrait and
        // background 0 each time the dialog enters composition again.
        var landscape by remember { mutableStateOf(false) }
        var bg by remember { mutableIntStateOf(0) }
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
                        TextButton(onClick = { landscape = !landscape }) {
                            Text(if (landscape) "Landscape" else "Portrait")
                        }
                        TextButton(onClick = { bg++ }) {
                            Text("Background $bg")
                        }
                        TextButton(onClick = onClose) { Text("Close") }
                    }
                    Text("Same native renderer | capped window opacity included. " +
                            "Live window bounds may differ from this display-sized preview.")
                    // weight(1f) gives the box only the height left after the title, buttons and
                    // note, so its constraints match the real preview area.
                    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                        // The long side h is passed before the short side w.
                        previewBoxContent(h, w, c, opacity, landscape, bg)
                    }
                }
            }
        }
    }

}
