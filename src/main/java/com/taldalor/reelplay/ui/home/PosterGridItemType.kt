package com.taldalor.reelplay.ui.home

/**
 * Equal content types let the grid reuse compositions between posters.
 */
internal class PosterGridItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Grid items share a single content type.
        return null
    }
}
