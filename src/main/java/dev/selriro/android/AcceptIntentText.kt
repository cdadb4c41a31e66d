/*
 * Pulls text from an intent: SEND gives the text extra or else readUri of the stream URI, VIEW
 * reads its data URI, and other actions give null.
 */
package dev.selriro.android

import android.content.Intent
import android.net.Uri
import android.os.Build

class AcceptIntentText(
    private val intent: Intent,
    private val activity: MainActivity,
) {
    operator fun invoke(): String? = when (intent.action) {
        // API 33 and later use the typed getParcelableExtra overload; older versions use the
        // untyped one.
        Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT) ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(activity::readUri)
        else intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(activity::readUri)
        Intent.ACTION_VIEW -> intent.data?.let(activity::readUri)
        else -> null
    }
}
