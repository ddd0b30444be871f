/*
 * Ties player teardown to composition: when the effect is disposed it saves progress, resets the
 * shared session flags, detaches the listener and lifecycle observer, drops keep-screen-on and
 * releases the player.
 */
package com.taldalor.reelplay.ui.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.taldalor.reelplay.PlaybackSession
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.CoroutineScope

@Composable
@Suppress("LongParameterList")
private fun PlayerDisposeEffect(
    player: ExoPlayer,
    listener: PlayerListener,
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
    window: Window?,
    scope: CoroutineScope,
    api: ReelplayApi,
    title: DemoTitle,
    currentId: MutableState<String>,
) {
    // Keyed on player, so cleanup also runs when a different player instance replaces this one.
    DisposableEffect(player) {
        onDispose {
            // Runs before release while the player still holds its position; the id is read at
            // dispose time, not at composition.
            persist(player, scope, api, title, currentId.value)
            PlaybackSession.active = false
            PlaybackSession.onBackgroundStop = null
            player.removeListener(listener)
            lifecycleOwner.lifecycle.removeObserver(observer)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Release comes last, after everything that still reads from or listens to the player.
            player.release()
        }
    }
}
