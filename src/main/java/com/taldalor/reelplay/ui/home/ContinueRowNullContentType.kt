package com.taldalor.reelplay.ui.home

/**
 * Returns null for every item, so rows using it supply no content type.
 */
internal object ContinueRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
