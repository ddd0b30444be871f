package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableIntState
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga el grupo de canales en vivo en IO y avanza el contador de recientes. */
internal suspend fun refreshLiveRecentTick(
    api: ReelplayApi,
    code: String,
    liveRecentTick: MutableIntState,
) {
    withContext(Dispatchers.IO) { api.loadLiveGroup(code) }
    // Runs only after loadLiveGroup returns on IO; if the load throws, the tick does not advance.
    liveRecentTick.intValue++
}
