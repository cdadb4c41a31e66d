/*
 * A point in canvas pixels, as Coordinates returns it.
 */
package dev.selriro.android

data class XY(val x: Double, val y: Double)
