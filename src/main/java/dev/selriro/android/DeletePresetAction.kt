/*
 * Deletes the preset from the store by id and returns no message.
 */
package dev.selriro.android

import kotlinx.coroutines.CoroutineScope

class DeletePresetAction(private val activity: MainActivity, private val preset: Preset) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.store.delete(preset.id)
    }
}
