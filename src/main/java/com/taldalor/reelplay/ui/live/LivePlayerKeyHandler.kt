/*
 * Turns remote-control key events on the live player into changes to shared Compose state, and
 * returns true whenever it consumes the event. OK and Enter keys are handled on both press and
 * release. A long press toggles the current channel's favorite and sets okLong, so the release
 * that follows does not also act as a short press. Every other key acts only on press. Up and down
 * move the guide selection or change channel, right and left open or close the guide, and back
 * closes the guide or calls onClose.
 */
package com.taldalor.reelplay.ui.live

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import com.taldalor.reelplay.data.LiveChannel
import kotlin.jvm.internal.Ref

/** navegación con mando IPTV-clásico (canal+/-, guía, ok fav). */
internal class LivePlayerKeyHandler(
    private val okLong: Ref.BooleanRef,
    private val guideItems: List<Any>,
    private val onClose: () -> Unit,
    private val channelState: MutableState<LiveChannel?>,
    private val onToggleFav: (LiveChannel) -> Unit,
    private val favsState: MutableState<Set<String>>,
    private val favFlashState: MutableState<Boolean?>,
    private val guideOpenState: MutableState<Boolean>,
    private val guideSelState: MutableIntState,
    private val infoVisibleState: MutableState<Boolean>,
    private val lastZapDir: Ref.IntRef,
    private val autoSkipsState: MutableIntState,
    private val gaveUpState: MutableState<Boolean>
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(event: ComposeKeyEvent): Boolean {
        val ne = event.nativeKeyEvent
        // OK / Enter / Enter numérico → tap es “info”, long es favorito.
        if (ne.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || ne.keyCode == KeyEvent.KEYCODE_ENTER || ne.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // A long-press press event toggles the favorite even when there is no current channel.
            // okLong is still set, so the next release is only consumed.
            if (ne.action == KeyEvent.ACTION_DOWN && ne.isLongPress) {
                channelState.value?.let {
                    onToggleFav(it)
                    // The local set mirrors the toggle: an id already present is removed,
                    // otherwise it is added. Two long presses on the same channel restore the set.
                    favsState.value = if (favsState.value.contains(it.id)) favsState.value - it.id else favsState.value + it.id
                    // The flash is true after adding and false after removing, so it shows the
                    // channel's new favorite state.
                    favFlashState.value = favsState.value.contains(it.id)
                }
                okLong.element = true  // consumimos, no disparar info
                return true
            }
            if (ne.action == KeyEvent.ACTION_UP) {
                if (!okLong.element) {
                    if (guideOpenState.value) {
                        (guideItems.getOrNull(guideSelState.intValue) as? LiveChannel)?.let { channelState.value = it; guideOpenState.value = false; infoVisibleState.value = true }
                    } else {
                        infoVisibleState.value = !infoVisibleState.value
                    }
                }
                // okLong is cleared on every release, so a long press only suppresses its own
                // release.
                okLong.element = false
                return true
            }
            // Other OK/Enter actions, such as a press without a long press, are still consumed, so
            // these keys never reach other handlers.
            return true
        }
        // Releases of the other keys are left unconsumed.
        if (ne.action != KeyEvent.ACTION_DOWN) return false
        when (ne.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                // Inside the guide, up stops at index 0. Outside it, up changes channel in
                // direction 1.
                if (guideOpenState.value) { if (guideSelState.intValue > 0) guideSelState.intValue-- } else zap(lastZapDir, channelState, autoSkipsState, gaveUpState, 1)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Down stops at lastIndex. With an empty guide, lastIndex is -1, so the selection
                // never moves.
                if (guideOpenState.value) { if (guideSelState.intValue < guideItems.lastIndex) guideSelState.intValue++ } else zap(lastZapDir, channelState, autoSkipsState, gaveUpState, -1)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // When the guide is already open, right returns false and the event passes on.
                if (!guideOpenState.value) { guideOpenState.value = true; return true }; return false
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (guideOpenState.value) { guideOpenState.value = false; return true }; return false
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back is always consumed, whether it closes the guide or the player.
                if (guideOpenState.value) guideOpenState.value = false else onClose()
                return true
            }
        }
        // Unlisted keys go unconsumed.
        return false
    }
}
