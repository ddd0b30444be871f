/*
 * Maps a continue-row index to the key computed from the item at that index, and throws for
 * out-of-range indexes.
 */
package com.taldalor.reelplay.ui.home

import com.taldalor.reelplay.data.DemoTitle

internal class ContinueRowKeyLookup(
    private val key: (DemoTitle) -> Any?,
    private val items: List<DemoTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
