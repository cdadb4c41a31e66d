/*
 * Bundles the activity with editor, candidate, page and message state into a no-argument function
 * that calls pasteClipboard with them.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState

internal class ClipboardAction2(
    private val activity: MainActivity,
    private val editor: MutableState<String>,
    private val candidate: MutableState<Configuration?>,
    private val page: MutableState<String>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() = activity.pasteClipboard(activity, editor, candidate, page, message)
}
