/*
 * Hosts the app's Compose UI and supplies it with shared text and overlay-permission state. In
 * onCreate, a Main-thread coroutine loads the preset store on the IO dispatcher, handles the
 * launch intent, and only then sets the content, so store is assigned before GridApp is composed.
 * Text from incoming intents is read off the main thread and published through the observable
 * incoming and incomingError fields. The overlay permission flag is re-read on every resume, so it
 * reflects changes made in system settings.
 */
package dev.selriro.android

import android.os.Bundle
import android.net.Uri
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
  internal lateinit var store: PresetStore
  private var permission by mutableStateOf(false)
  private var incoming by mutableStateOf("")
  private var incomingError by mutableStateOf("")
  /**
   * SupervisorJob keeps one failed launch from cancelling the others, and onDestroy cancels the
   * whole scope.
   */
  private val activityScope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activityScope.launch {
      store = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadPresetStore(this@MainActivity) }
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

}
