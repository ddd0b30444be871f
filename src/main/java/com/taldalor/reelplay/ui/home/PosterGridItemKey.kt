/*
 * Turns a key function of index and item into an index-only one by reading items[index].
 */
package com.taldalor.reelplay.ui.home

internal class PosterGridItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
