/*
 * Sets the stored globalOverlay flag by copying the current settings with v.
 */
package dev.selriro.android

private class SetGlobalOverlayTask(
    private val activity: MainActivity,
    private val v: Boolean
) {
    fun run() {
        activity.store.update { it.copy(globalOverlay = v) }
    }
}
