/*
 * Turns a per-item content-type function into an index lookup: index 2 yields
 * contentType(items[2]).
 */
package com.taldalor.reelplay.ui.detail

class DetailItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
