/*
 * Clamps one window's alpha to a limit and combines stacked alphas into total opacity.
 */
package dev.selriro.android

object TouchPolicy {
    fun windowAlpha(requested: Float, maximum: Float): Float = requested.coerceIn(0f, maximum.coerceIn(0f, 1f))
    fun combined(alphas: List<Float>): Float = 1f - alphas.fold(1f) { a, b -> a * (1f - b) }
}
