/*
 * Fills three shared states from the API one call after another: movie groups, series groups, and
 * new-release movies, which are then registered in DemoCatalog as non-series items.
 */
package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.XtGroup
import com.taldalor.reelplay.data.XtItem
import com.taldalor.reelplay.data.toDemo

// Loads movie groups, series groups, and up to 24 new-release movies into shared state.
suspend fun ReelplayApi.loadLoggedInCatalog(
    xtMovieGroups: MutableState<List<XtGroup>>,
    xtSeriesGroups: MutableState<List<XtGroup>>,
    estrenos: MutableState<List<XtItem>>
) {
    // If any load throws, the states after it keep their old values.
    xtMovieGroups.value = loadXtGroups("movies")
    xtSeriesGroups.value = loadXtGroups("series")
    estrenos.value = loadXtItems("movies", "New Releases").take(24)
    DemoCatalog.register(
        estrenos.value.map { item ->
            item.toDemo(false, "Estrenos")
        }
    )
}
