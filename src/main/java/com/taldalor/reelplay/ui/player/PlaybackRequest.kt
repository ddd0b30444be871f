/*
 * Asks the API for a playback result for the title, reading the id from state at call time; the
 * result may be null.
 */
package com.taldalor.reelplay.ui.player

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi

private suspend fun requestPlayback(
    api: ReelplayApi,
    streamTitle: DemoTitle,
    currentId: MutableState<String>,
): String? = api.playback(streamTitle, currentId.value)
