/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.taldalor.reelplay.ui.live

internal class RecentItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
