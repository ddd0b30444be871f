package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableIntState
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesEpisodes(
    api: ReelplayApi,
    sid: String,
    seriesTick: MutableIntState,
) {
    // A failed or cancelled fetch leaves the series and the tick as they were.
    val episodes = runCatching {
        withContext(Dispatchers.IO) { api.ingestXtSeries(sid) }
    }.getOrElse { return }
    DemoCatalog.live = DemoCatalog.live.map { t ->
        if (t.id == sid) t.copy(episodes = episodes) else t
    }
    seriesTick.intValue = seriesTick.intValue + 1
}
