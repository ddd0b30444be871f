package com.taldalor.reelplay.ui.live

/**
 * Maps a list index to the key of the item at that index.
 */
internal class RecentItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list lookup, so callers pass only valid positions.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
