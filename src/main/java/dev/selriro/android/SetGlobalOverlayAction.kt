/*
 * Writes the global overlay flag on the IO dispatcher and returns a status message once the write
 * finishes.
 */
package dev.selriro.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SetGlobalOverlayAction(
    private val activity: MainActivity,
    private val enabled: Boolean
) {
    suspend fun run(): String {
        withContext(Dispatchers.IO) {
            SetGlobalOverlayTask(activity, enabled).run()
        }
        return "Global overlay updated"
    }
}
