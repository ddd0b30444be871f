/*
 * Draws one poster card in a lazy list from a captured list of titles. The card is sized to the
 * layout's row poster width and shows its title.
 */
package com.taldalor.reelplay.ui.detail

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.components.PosterCard
import com.taldalor.reelplay.ui.layout.PosterLayout

class DetailItemContent(
    private val items: List<DemoTitle>,
    private val layout: PosterLayout,
    private val onOpen: (String) -> Unit,
) {
    @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        // The click handler is remembered per onOpen and item, so the card keeps the same
        // DetailScreenOpenAction until either changes. A tap passes item.id to onOpen.
        PosterCard(
            item = item,
            onClick = remember(onOpen, item) { DetailScreenOpenAction(onOpen, item) },
            modifier = Modifier.width(layout.rowPosterWidth),
            showTitle = true,
        )
    }
}
