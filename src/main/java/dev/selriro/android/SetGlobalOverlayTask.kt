/*
 * Sets the stored global enable flag by copying the current settings with v.
 */
package dev.selriro.android

internal class SetGlobalOverlayTask(
    private val activity: MainActivity,
    private val v: Boolean
) {
    fun run() {
        activity.store.update { it.copy(enabled = v) }
    }
}
