/*
 * Turns vertical touch drags into brightness or volume changes, split at the surface's horizontal
 * midpoint: the left side adjusts the activity window's brightness, the right side the player's
 * volume. Each step also stores the new level in the matching state so a caller can display it.
 */
package com.taldalor.reelplay.ui.live

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.media3.exoplayer.ExoPlayer

/** Vertical drag on the left half changes screen brightness, right half changes
 *  volume. */
internal suspend fun PointerInputScope.detectBrightnessVolumeDrag(
    context: Context, player: ExoPlayer,
    brightLevel: MutableState<Float?>,
    volLevel: MutableState<Float?>,
) {
    detectVerticalDragGestures { change, dragAmount ->
        if (change.type != PointerType.Touch) return@detectVerticalDragGestures
        val leftHalf = change.position.x < size.width / 2f
        // Fraction of surface height moved, negated so upward drags raise the level; e.g. 100 px
        // up on a 1000 px surface gives +0.1.
        val deltaFrac = -dragAmount / size.height  // up = +1f
        if (leftHalf) {
            val activity = context as? Activity
            if (activity != null) {
                val attrs = activity.window.attributes
                // A negative brightness means the window has no override, so the drag starts from
                // 0.5.
                val cur = if (attrs.screenBrightness < 0) 0.5f else attrs.screenBrightness
                val next = (cur + deltaFrac).coerceIn(0.05f, 1f)
                attrs.screenBrightness = next
                activity.window.attributes = attrs
                brightLevel.value = next
            }
        } else {
            val cur = volLevel.value ?: player.volume
            // Volume moves 1.4 times faster than brightness, so a 0.1 drag adds 0.14.
            val next = (cur + deltaFrac * 1.4f).coerceIn(0f, 1f)
            player.volume = next; volLevel.value = next
        }
        change.consume()
    }
}
