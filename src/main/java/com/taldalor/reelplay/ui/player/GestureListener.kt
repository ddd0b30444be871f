/*
 * Turns vertical scroll gestures on the player view into live brightness and volume changes, and
 * writes each new level into shared Compose state so the UI can display it. While
 * picture-in-picture is on, scrolls are ignored and left unconsumed.
 */
package com.taldalor.reelplay.ui.player

import android.app.Activity
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class GestureListener(
    private val view: PlayerView,
    private val context: Context,
    private val player: ExoPlayer,
    private val inPip: MutableState<Boolean>,
    private val brightLevel: MutableState<Float?>,
    private val volLevel: MutableState<Float?>,
) : GestureDetector.SimpleOnGestureListener() {
    // Vertical swipe: left half adjusts window brightness, right half adjusts player volume.
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        // Returning false lets other handlers see the scroll while in picture-in-picture.
        if (inPip.value) return false
        // The clamp to 1 avoids dividing by zero before the view is laid out.
        val h = view.height.toFloat().coerceAtLeast(1f)
        // Swiping up gives a positive distanceY, so levels rise; e.g. with height 1000 and
        // distanceY 50, frac is 0.05.
        val frac = (distanceY / h)
        val x = e2.x
        val screenW = view.width.toFloat()
        if (x < screenW / 2f) {
            val activity = context as? Activity ?: return true
            val lp = activity.window?.attributes ?: return true
            // A negative screenBrightness means no override is set, so 0.5 is used as the start.
            val cur = if (lp.screenBrightness >= 0f) lp.screenBrightness else 0.5f
            // Example: 0.5 + 0.05 gives 0.55; the 0.05 floor keeps the screen from going fully
            // dark.
            val next = (cur + frac).coerceIn(0.05f, 1f)
            lp.screenBrightness = next
            // The attributes must be assigned back for the window to apply the new brightness.
            activity.window.attributes = lp
            brightLevel.value = next
        } else {
            // Falls back to the player's volume until a swipe has stored a level.
            val cur = volLevel.value ?: player.volume
            // Example: 0.5 + 0.05 × 1.4 gives 0.57, so volume moves faster than brightness.
            val next = (cur + frac * 1.4f).coerceIn(0f, 1f)
            player.volume = next
            volLevel.value = next
        }
        return true
    }
}
