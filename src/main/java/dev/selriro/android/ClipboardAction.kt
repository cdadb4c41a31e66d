/*
 * Packages the activity and four UI state holders into a no-argument function that forwards all of
 * them to pasteClipboard when invoked.
 */
package dev.selriro.android

import androidx.compose.runtime.MutableState

internal class ClipboardAction(
    private val activity: MainActivity,
    private val editor: MutableState<String>,
    private val candidate: MutableState<Configuration?>,
    private val page: MutableState<String>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() = activity.pasteClipboard(activity, editor, candidate, page, message)
}
