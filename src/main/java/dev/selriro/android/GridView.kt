/*
 * Draws a configuration's enabled shapes in layer order, placed by Coordinates on a logical
 * display of logicalWidth x logicalHeight dp; stroke widths and dashes are dp of that size.
 */
package dev.selriro.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * A View whose setters each call invalidate, so the next frame draws with the new value.
 */
class GridView(context: Context) : View(context) {
    /**
     * When null, onDraw returns and draws nothing.
     */
    private var configuration: Configuration? = null
    /**
     * While 0, onDraw takes the display density from resources instead of deriving it from the
     * view width.
     */
    private var logicalWidth = 0f
    private var logicalHeight = 0f
    private var globalOpacity = 1f
    /**
     * One Paint is shared by all shapes. It is reset before each fill and each stroke, so the
     * style, color and dash effect of one shape never carry over to the next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setConfiguration(configuration: Configuration?) { this.configuration = configuration; invalidate() }
    fun setLogicalWidth(width: Float) { logicalWidth = width; invalidate() }
    fun setLogicalHeight(height: Float) { logicalHeight = height; invalidate() }
    fun setGlobalOpacity(opacity: Float) { globalOpacity = opacity; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val c = configuration ?: return
        if (!c.enabled) return
        val w = width.toDouble(); val h = height.toDouble()
        // Pixels per logical dp. For example, a view 800 px wide with logicalWidth 400 gives a
        // density of 2.0, and stroke widths and dashes are multiplied by it.
        val density = if (logicalWidth > 0) w / logicalWidth else resources.displayMetrics.density.toDouble()
        // The combined alpha, for example 0.5 * 0.6 = 0.3. Each paint multiplies it again by 255
        // and by the shape's own opacity.
        val alpha = c.opacity * globalOpacity
        // Shapes whose enabled flag is false are skipped; the rest paint onto one canvas, so later
        // shapes cover earlier ones.
        c.ordered.filter { it.flag("enabled") }.forEach { drawShape(canvas, it, w, h, density, alpha) }
    }

    private fun drawShape(canvas: Canvas, s: JsonObject, w: Double, h: Double, density: Double, alpha: Double) {
        val center = Coordinates.center(s, w, h)
        val rotation = s.number("rotation")
        val radius = Coordinates.radius(s, w, h)
        // Rotates a point about the shape's center by its rotation, so every vertex of a line or
        // rectangle turns together.
        fun at(x: Double, y: Double) = Coordinates.rotate(XY(x, y), center, rotation)
        val path = Path()
        // Each call starts a new subpath with moveTo, so the two crosshair bars share a path
        // without being joined.
        fun segment(a: XY, b: XY) { path.moveTo(a.x.toFloat(), a.y.toFloat()); path.lineTo(b.x.toFloat(), b.y.toFloat()) }
        // Half length for full-screen lines. w + h is at least the view's diagonal, so a line
        // through a center inside the view passes both edges at any rotation; on 400 x 200, reach
        // is 600 against a diagonal of about 447.
        val reach = w + h
        when (s.text("type")) {
            "horizontalLine" -> segment(at(center.x - reach, center.y), at(center.x + reach, center.y))
            "verticalLine" -> segment(at(center.x, center.y - reach), at(center.x, center.y + reach))
            "diagonalLine" -> segment(at(center.x - w, center.y + h), at(center.x + w, center.y - h))
            "line" -> { val a = Coordinates.endpoint(s, "1", w, h); val b = Coordinates.endpoint(s, "2", w, h); segment(at(a.x, a.y), at(b.x, b.y)) }
            "crosshair" -> { segment(at(center.x - radius, center.y), at(center.x + radius, center.y)); segment(at(center.x, center.y - radius), at(center.x, center.y + radius)) }
            "circle", "point" -> path.addCircle(center.x.toFloat(), center.y.toFloat(), radius.toFloat(), Path.Direction.CW)
            "rectangle" -> {
                // rw and rh are half extents, scaled by the view size over 400. For example, width
                // 40 on a 400 px view gives rw 40, so the rectangle spans 80 px.
                val rw = s.number("width", 100.0) * w / 400; val rh = s.number("height", 100.0) * h / 400
                // Corners go top-left, top-right, bottom-right, bottom-left, in canvas coordinates
                // where y grows downward, and each one is rotated.
                val corners = listOf(at(center.x - rw, center.y - rh), at(center.x + rw, center.y - rh), at(center.x + rw, center.y + rh), at(center.x - rw, center.y + rh))
                path.moveTo(corners[0].x.toFloat(), corners[0].y.toFloat()); corners.drop(1).forEach { path.lineTo(it.x.toFloat(), it.y.toFloat()) }; path.close()
            }
            "ellipse" -> {
                // Same scaling as the rectangle, but the default height is 50 instead of 100.
                val rw = s.number("width", 100.0) * w / 400; val rh = s.number("height", 50.0) * h / 400
                // addOval only takes an axis-aligned rectangle, so the oval is added unrotated and
                // turned by the matrix afterward.
                path.addOval(RectF((center.x - rw).toFloat(), (center.y - rh).toFloat(), (center.x + rw).toFloat(), (center.y + rh).toFloat()), Path.Direction.CW)
                // Turns the oval with the same sense as Coordinates.rotate: positive is counterclockwise.
                path.transform(Matrix().apply { setRotate(-rotation.toFloat(), center.x.toFloat(), center.y.toFloat()) })
            }
        }
        // A fill only happens when fillColor is a JSON string; a missing value, a number or a JSON
        // null gives no fill.
        val fillColor = (s["fillColor"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A point is always filled, in its stroke color when it has no fillColor, because it never
        // gets an outline.
        if (fillColor != null || s.text("type") == "point") {
            paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.FILL
            paint.color = Color.parseColor(fillColor ?: s.text("color", "#FFFFFF"))
            // The fill alpha uses fillOpacity when there is a fill color, otherwise opacity. For
            // example, 255 * 0.3 * 0.5 = 38.25 truncates to 38; coerceIn clamps opacities outside
            // 0..1.
            paint.alpha = (255 * alpha * s.number(if (fillColor != null) "fillOpacity" else "opacity", 1.0)).toInt().coerceIn(0, 255)
            canvas.drawPath(path, paint)
        }
        // A point ends after its fill and gets no stroke.
        if (s.text("type") == "point") return
        paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor(s.text("color", "#FFFFFF"))
        paint.alpha = (255 * alpha * s.number("opacity", 1.0)).toInt().coerceIn(0, 255)
        // strokeWidth is in dp with a default of 2, and Coordinates.strokePixels converts it with
        // the density.
        paint.strokeWidth = Coordinates.strokePixels(s.number("strokeWidth", 2.0), density).toFloat()
        // Entries that are not numbers are dropped, and each length becomes pixels. For example,
        // [4, 2] at density 2 becomes [8, 4].
        val dashes = (s["dashPattern"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.let { d -> (d * density).toFloat() } }.orEmpty()
        // DashPathEffect reads the array as on/off pairs, so an odd list is repeated once: [3]
        // becomes [3, 3], and [4, 2, 1] becomes six entries.
        if (dashes.isNotEmpty()) paint.pathEffect = DashPathEffect((if (dashes.size % 2 == 1) dashes + dashes else dashes).toFloatArray(), 0f)
        canvas.drawPath(path, paint)
    }
}
