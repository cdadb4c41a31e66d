/*
 * Sets the stored global enable flag by copying the current settings with the given value.
 */
package dev.selriro.android

internal class SetGlobalOverlayTask(
    private val activity: MainActivity,
    private val enabled: Boolean
) {
    fun run() {
        activity.store.update { it.copy(enabled = enabled) }
    }
}
