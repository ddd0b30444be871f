/*
 * Returns the lazy-list key of the item at an index by applying key to that list item.
 */
package com.taldalor.reelplay.ui.live

internal class LiveTvLandscapeGroupKey<T>(private val key: (T) -> Any, private val items: kotlin.collections.List<T>): (Int) -> Any {
    public override fun invoke(index: Int): Any = key(items[index])

}
