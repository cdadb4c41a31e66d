/*
 * Stores the snapshot under the given preset name through the activity's store.
 */
package dev.selriro.android

internal class SavePresetTask(
    private val activity: MainActivity,
    private val presetName: String,
    private val snapshot: String
) {
    fun run(): String = activity.store.import(presetName, snapshot)
}
