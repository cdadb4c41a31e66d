/*
 * Persists the opacity state's float into the store, reading it when run executes, not at
 * construction.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableFloatState

internal class SetOpacityTask(
    private val activity: MainActivity,
    private val opacity: MutableFloatState
) {
    fun run() {
        activity.store.update { it.copy(opacity = opacity.floatValue) }
    }
}
