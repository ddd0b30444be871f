/*
 * Maps each list index to key(items[index]), so keys come from items, not positions.
 */
package com.taldalor.reelplay.ui.detail

class DetailItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
