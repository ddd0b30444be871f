/*
 * Fetches one group's items on the IO dispatcher, registers them in DemoCatalog tagged with the
 * group and a series flag, then publishes them to one of two states.
 */
package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.XtItem
import com.taldalor.reelplay.data.toDemo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads and registers XT items for a category group.
suspend fun ReelplayApi.loadXtItemsGroup(
    kind: String,
    group: String,
    xtSeriesItems: MutableState<List<XtItem>>,
    xtMovieItems: MutableState<List<XtItem>>
) {
    val items = withContext(Dispatchers.IO) { loadXtItems(kind, group) }
    DemoCatalog.register(
        items.map { item ->
            item.toDemo(kind == "series", group)
        }
    )
    // Only the exact kind "series" fills the series state; any other kind goes to the movie state.
    if (kind == "series") {
        xtSeriesItems.value = items
    } else {
        xtMovieItems.value = items
    }
}
