/*
 * Holds overlay running, attachment, visibility, geometry, opacity, reload and error details as
 * Compose state, so composables reading any field recompose when it changes.
 */
package dev.selriro.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object OverlayStatus {
    var running by mutableStateOf(false)
    var attached by mutableStateOf(false)
    var hidden by mutableStateOf(false)
    var bounds by mutableStateOf("Not attached")
    var insets by mutableStateOf("Not reported")
    var alpha by mutableStateOf(0f)
    var reload by mutableStateOf("Never")
    var error by mutableStateOf("")
}
