/*
 * Renders one preset as a Compose card within MainActivity: a title that flags the library's
 * active preset, a summary line, and a row of eight action buttons. The card keeps no state of its
 * own. Each action writes into MutableState holders passed in by the caller, so what Preview,
 * Rename, Edit and Delete lead to depends on how the caller reads those values. Run and Start go
 * through gridAppTask with the shared working and message states. Export serializes the
 * configuration and opens a create-document picker through the supplied launcher.
 */
package dev.selriro.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class MainActivity : ComponentActivity() {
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
        candidate: MutableState<SelriRoConfiguration?>,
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
                            gridAppTask(scope, working, message) {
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
                            gridAppTask(scope, working, message) {
                                startPreset(activity, p)
                                "${p.name} start order submitted"
                            }
                        },
                    enabled = !working.value,
                ) { Text("Start") }
                TextButton(
                    onClick = {
                        val data = """{"version":1,"preset":${json.encodeToString(SelriRoConfiguration.serializer(), p.configuration)}}"""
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
}
