/*
 * Renders one lazy-grid cell by casting items[i] to DemoTitle, picking a focus requester from its
 * position, and showing a titled PosterCard whose click sends the title's id to onOpen.
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.components.PosterCard

internal class PosterGridItemContent(
    private val items: List<Any?>,
    private val restoreIndex: Int,
    private val restoreFocus: FocusRequester,
    private val gridFocus: FocusRequester,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Throws if the element at i is null or not a DemoTitle.
        val title = items[i] as DemoTitle
        // The restored item takes focus first; otherwise the first item holds the grid's focus.
        val positionModifier = when {
            // When restoreIndex is 0, item 0 gets restoreFocus and never gridFocus, because the
            // first matching branch wins.
            i == restoreIndex -> Modifier.focusRequester(restoreFocus)
            i == 0 -> Modifier.focusRequester(gridFocus)
            else -> Modifier
        }
        // Keyed on onOpen and title, so recomposition reuses the same action until either changes.
        val openAction = remember(onOpen, title) {
            PosterOpenAction(onOpen, title)
        }
        PosterCard(
            item = title,
            onClick = openAction,
            modifier = positionModifier,
            showTitle = true
        )
    }
}
