/*
 * Maps a continue-row index to the content type of the item at that index, and throws for
 * out-of-range indexes.
 */
package com.taldalor.reelplay.ui.home

import com.taldalor.reelplay.data.DemoTitle

internal class ContinueRowTypeLookup(
    private val contentType: (DemoTitle) -> Any?,
    private val items: List<DemoTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
