/*
 * Content-type function that returns null for every item, including null items.
 */
package com.taldalor.reelplay.ui.detail

object DetailItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
