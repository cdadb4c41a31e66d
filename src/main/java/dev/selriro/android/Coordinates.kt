/*
 * Converts shape fields into canvas pixels. The grid runs from -100 to 100 on each axis, with y
 * flipped so that up is positive.
 */
package dev.selriro.android

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject

object Coordinates {
    // Maps grid coordinates in -100..100 (y pointing up) to pixels
    fun center(s: JsonObject, w: Double, h: Double): XY {
        // On a 400×200 canvas, x=0 and y=0 map to (200, 100), and x=100 and y=100 map to (400, 0).
        return XY((s.number("x") + 100) * w / 200, (100 - s.number("y")) * h / 200)
    }
    fun radius(s: JsonObject, w: Double, h: Double): Double {
        // Scales by the shorter side so circles stay round. A radius of 50 on a 400×200 canvas
        // gives 50 px.
        return s.number("radius", if (s.text("type") == "point") 1.5 else 50.0) * minOf(w, h) / 200
    }
    fun endpoint(s: JsonObject, key: String, w: Double, h: Double): XY {
        val c = center(s, w, h)
        // Endpoint "1" defaults to (-50, -50) and any other key to (50, 50), both given as offsets
        // from the shape's center.
        val fallback = if (key == "1") -50.0 else 50.0
        return XY(c.x + s.number("x$key", fallback) * w / 200, c.y - s.number("y$key", fallback) * h / 200)
    }
    fun rotate(p: XY, c: XY, degrees: Double): XY {
        val r = PI * degrees / 180
        // Because y points down on screen, positive degrees turn counterclockwise: a point 1 px
        // right of the center at 90° moves 1 px above it.
        return XY(c.x + (p.x - c.x) * cos(r) + (p.y - c.y) * sin(r), c.y - (p.x - c.x) * sin(r) + (p.y - c.y) * cos(r))
    }
    fun strokePixels(width: Double, density: Double) = width * density
}
