/*
 * Returns the content type of the item at an index by applying contentType to that list item.
 */
package com.taldalor.reelplay.ui.live

internal class LiveTvLandscapeChannelContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: kotlin.collections.List<T>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
