/*
 * Returns whatever the activity's readUri yields for the URI.
 */
package dev.selriro.android

import android.net.Uri

internal class ImportFileWork(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    operator fun invoke(): String = activity.readUri(uri)
}
