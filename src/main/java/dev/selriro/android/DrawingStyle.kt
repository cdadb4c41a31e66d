/*
 * The drawing values for new presets: stroke color, stroke width and opacity.
 */
package dev.selriro.android

data class DrawingStyle(val color: String, val width: Double, val opacity: Double)
