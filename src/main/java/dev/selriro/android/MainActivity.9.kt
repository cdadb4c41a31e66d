/*
 * Builds a plain-text diagnostic report for the grid overlay and holds Compose helpers for a grid
 * preview. The report draws on real display metrics, the overlay's current status from
 * OverlayStatus and OverlayService, and the preset state held in store. In the companion, one
 * shared boolean holder picks portrait or landscape, and PreviewBox swaps the logical width and
 * height passed to GridView when it is set. One shared index from 0 to 2 picks both the preview
 * background colour and its label, and the helpers that change these holders trigger recomposition
 * of the preview.
 */
package dev.selriro.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import java.time.Instant
import kotlin.math.abs

class MainActivity : ComponentActivity() {
    /**
     * Must be assigned before diagnostics runs, because reading an unassigned lateinit property
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var store: PresetStore

    // Real metrics of the whole display, including system bars and cutouts.
    private fun displayMetrics():DisplayMetrics{val metrics=DisplayMetrics(); windowManager.defaultDisplay.getRealMetrics(metrics); return metrics}

    /**
     * The screenshot sizes arrive as text and are parsed with toIntOrNull, so a blank or
     * non-numeric entry becomes null. A null size makes the exact-match line false and the aspect
     * line "Not specified", as does a zero or negative height. For a 1080 x 2400 display, a 2160 x
     * 4800 screenshot fails the exact match, but both ratios are 0.45, so the aspect check passes
     * within its 0.001 tolerance. The flags line prints the hex value of the four flag constants
     * ORed together. The validation line depends only on whether an active preset exists.
     */
    private fun diagnostics(sw:String,sh:String):String{val d=displayMetrics(); val s=store.state.value; val rw=sw.toIntOrNull(); val rh=sh.toIntOrNull(); return buildString{appendLine("TG Grid 0.1.0"); appendLine("Android ${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT}"); appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}"); appendLine("Display-reported full resolution: ${d.widthPixels} x ${d.heightPixels} px"); appendLine("Logical full display: ${d.widthPixels/d.density} x ${d.heightPixels/d.density} dp"); appendLine("Density: ${d.density}; DPI: ${d.densityDpi}"); appendLine("Orientation: ${resources.configuration.orientation}"); appendLine("Activity bounds: ${if(Build.VERSION.SDK_INT>=30) windowManager.currentWindowMetrics.bounds else "See full display"}"); appendLine("Overlay actual window: ${OverlayStatus.bounds}"); appendLine("Insets/cutouts: ${OverlayStatus.insets}"); appendLine("Permission: ${Settings.canDrawOverlays(this@MainActivity)}"); appendLine("Service running: ${OverlayStatus.running}"); appendLine("Overlay attached: ${OverlayStatus.attached}; temporarily hidden: ${OverlayStatus.hidden}"); appendLine("Window opacity: ${OverlayStatus.alpha}; maximum: ${OverlayService.maximumOpacity(this@MainActivity)}"); appendLine("Active preset: ${s.active?.name ?: "None"}"); appendLine("Global enable: ${s.enabled}; requested opacity: ${s.opacity}"); appendLine("Active shapes: ${s.activeShapes}"); appendLine("Active overlay windows: ${if(OverlayStatus.attached) 1 else 0}"); appendLine("Touch flags: NOT_TOUCHABLE | NOT_FOCUSABLE | LAYOUT_IN_SCREEN | LAYOUT_NO_LIMITS (0x${(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS).toString(16)})"); appendLine("Configuration validation: ${if(s.active!=null) "Valid schema 1" else "No active preset"}"); appendLine("Last configuration reload: ${OverlayStatus.reload}"); appendLine("Screenshot reference: ${sw} x ${sh} px"); appendLine("Screenshot matches full display: ${rw==d.widthPixels && rh==d.heightPixels}"); appendLine("Screenshot aspect matches: ${if(rw != null && rh != null && rh > 0) abs(rw.toDouble()/rh - d.widthPixels.toDouble()/d.heightPixels) < 0.001 else "Not specified"}"); appendLine("Errors: ${OverlayStatus.error}; ${store.error}"); appendLine("Attached does not prove visibility over a protected app. Android may hide overlays or kill the service after permission revocation. Resolution is current OS display mode, not a guaranteed hardware panel mode."); append("Captured: ${Instant.now()}")}}

    /**
     * PreviewBox makes the preview as wide as fits, the smaller of maxWidth and maxHeight times
     * the ratio, and aspectRatio then sets the height. In portrait with w=400 and h=800, the ratio
     * is 0.5, so a 300 x 500 box gives min(300, 250) = 250 wide by 500 tall. In landscape the
     * ratio is 2, giving min(300, 1000) = 300 wide by 150 tall. The GridView factory is remembered
     * so recomposition passes the same lambda to AndroidView.
     */
    private companion object{
        // Fits the grid preview into the available box, keeping the display's aspect ratio for the chosen orientation.
        val PreviewBox: @Composable BoxWithConstraintsScope.(Float,Float,Configuration,Float,MutableState<Boolean>,MutableIntState)->Unit={h,w,c,o,landscape,bg->
            val ar=if(landscape.value)h/w else w/h; val ww=minOf(maxWidth,maxHeight*ar)
            AndroidView(remember<(Context)->GridView>{{GridView(it)}},Modifier.width(ww).aspectRatio(ar).background(listOf(Color(0xFF999999),Color.White,Color(0xFF14181D))[bg.intValue]),remember(c,h,w,o){{v:GridView->v.setConfiguration(c);v.setLogicalWidth(if(landscape.value)h else w);v.setLogicalHeight(if(landscape.value)w else h);v.setGlobalOpacity(o);v.invalidate()}})
        }
        /**
         * nextBackground cycles the index 0, 1, 2, 0 by taking the remainder after dividing by 3.
         * This keeps it valid for the three-entry label list here and the three-colour list in
         * PreviewBox. Any other value would throw IndexOutOfBoundsException.
         */
        @Composable fun RowScope.BackgroundText(bg:MutableIntState){Text(listOf("Neutral","Light","Dark")[bg.intValue])}; fun nextBackground(bg:MutableIntState){bg.intValue=(bg.intValue+1)%3}; @Composable fun RowScope.OrientationText(o:MutableState<Boolean>){Text(if(o.value)"Landscape" else "Portrait")}; fun toggleOrientation(o:MutableState<Boolean>){o.value=!o.value}
    }
}
