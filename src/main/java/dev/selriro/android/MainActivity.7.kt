/*
 * Compose UI for this activity: a permission-request launcher, a screen that runs background jobs
 * and shows a rename dialog, and two display helpers. GridApp keeps a working flag and a message
 * in remembered state. Its local task function launches a coroutine that sets the flag, stores the
 * block's returned string or the exception's text as the message, then clears the flag. The rename
 * dialog's confirm button goes through task, so it is disabled while any job runs.
 */
package dev.selriro.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Takes a permission name string as input and is remembered across recompositions.
     */
    @Composable
    private fun rememberLauncherForActivityResultCompat(): ManagedActivityResultLauncher<String, Boolean> {
        val contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        // The permission result is not used.
        return androidx.activity.compose.rememberLauncherForActivityResult(contract) {}
    }

    @Composable
    private fun GridApp() {
        val scope = rememberCoroutineScope()
        // While true, the dialog's confirm button is disabled, so a second job cannot start from
        // it.
        var working by remember { mutableStateOf(false) }
        var message by remember { mutableStateOf("") }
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
    private fun SelectionContainerCompat(text: String) {
        // Lets the user select and copy the shown text.
        SelectionContainer {
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}
