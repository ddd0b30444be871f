/*
 * Renders the content-row poster card for one item index, sized to the layout's row poster width.
 * A card whose id or play id equals rowRestoreId gets rowFocus attached, so requesting rowFocus
 * targets that card. Clicking passes the title id to onOpen.
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.components.PosterCard
import com.taldalor.reelplay.ui.layout.PosterLayout

internal class ContentRowItemContent(
    private val items: List<DemoTitle>,
    private val onOpen: (String) -> Unit,
    private val layout: PosterLayout,
    private val rowRestoreId: String?,
    private val rowFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val title = items[index]
        PosterCard(
            title = title,
            onClick = { onOpen(title.id) },
            modifier = Modifier
                .width(layout.rowPosterWidth)
                .then(
                    if (rowRestoreId != null && (title.id == rowRestoreId || title.playId == rowRestoreId)) {
                        // Either id can match. With rowRestoreId "x", a title with id "a" and
                        // playId "x" still gets the requester. A null rowRestoreId gives every
                        // card a plain Modifier.
                        Modifier.focusRequester(rowFocus)
                    } else {
                        Modifier
                    }
                ),
        )
    }
}
