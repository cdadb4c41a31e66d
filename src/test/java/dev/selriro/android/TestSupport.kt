/*
 * Gives each test a fresh shared PresetStore and OverlayStatus, as a new process would have.
 */
package dev.selriro.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider

fun freshApp(): Context {
    val context = ApplicationProvider.getApplicationContext<Context>()
    PresetStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    context.filesDir.listFiles()?.forEach { it.delete() }
    OverlayStatus.running = false; OverlayStatus.attached = false; OverlayStatus.hidden = false; OverlayStatus.error = ""
    return context
}
