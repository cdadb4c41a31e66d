/*
 * Copies a preset by importing its encoded configuration as a new entry named with " copy"
 * appended, then reports success.
 */
package dev.selriro.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DuplicatePresetWithMessage(private val activity: MainActivity, private val preset: Preset) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) {
            activity.store.import("${preset.name} copy", preset.configuration.encode())
        }
        return "Duplicated"
    }
}
