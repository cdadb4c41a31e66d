/*
 * Start example: launches the real MainActivity under Robolectric, lets GridApp compose, prints
 * the texts of the first screen and saves a screenshot to target/start-screen.png.
 */
package dev.selriro.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val file = File("target/start-screen.png")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
