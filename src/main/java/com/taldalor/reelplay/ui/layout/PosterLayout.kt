package com.taldalor.reelplay.ui.layout

import androidx.compose.ui.unit.Dp

/**
 * Responsive layout for the vertical-poster catalog screens.
 */
data class PosterLayout(
    /** True on TV or on screens at least 700 dp wide. */
    val isWide: Boolean,
    /** Fixed column count for the browse grids (phone keeps 3; wide grows with the width). ≥ 3. */
    val gridColumns: Int,
    /** Cover width for the row cards; wider when [isWide]. */
    val rowPosterWidth: Dp
)
