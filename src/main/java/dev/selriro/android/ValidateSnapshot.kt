/*
 * Parses a snapshot string into a Configuration only when run is called.
 */
package dev.selriro.android

internal class ValidateSnapshot(private val snapshot: String) {
    fun run(): Configuration = Configuration.parse(snapshot)
}
