/*
 * Adapts a key function of index and item into a key lambda that takes only the index.
 */
package com.taldalor.reelplay.ui.live

class ItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
