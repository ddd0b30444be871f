/*
 * Renders the continue card for one item index. Clicking it sends a play id to onPlay. Its width
 * is 240.dp on wide layouts and 168.dp otherwise.
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.components.ContinueCard
import com.taldalor.reelplay.ui.layout.PosterLayout

internal class ContinueRowItemContent(
    private val items: List<DemoTitle>,
    private val onPlay: (String) -> Unit,
    private val layout: PosterLayout,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val title = items[index]
        // Because ifBlank treats whitespace-only text as blank, a play id of only spaces also
        // falls back to the title id.
        ContinueCard(
            title = title,
            // Falls back to the title id when there is no play id
            onClick = { onPlay(title.playId.ifBlank { title.id }) },
            modifier = Modifier.width(if (layout.isWide) 240.dp else 168.dp),
        )
    }
}
