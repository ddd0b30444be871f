package com.taldalor.reelplay.ui.home

/**
 * Returns null for every item, so rows using it supply no item key.
 */
internal object ContinueRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
