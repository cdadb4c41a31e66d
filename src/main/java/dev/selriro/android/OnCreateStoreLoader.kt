/*
 * Obtains the activity's PresetStore through PresetStore.get.
 */
package dev.selriro.android

internal class OnCreateStoreLoader(private val activity: MainActivity) {
    operator fun invoke(): PresetStore = PresetStore.get(activity)
}
