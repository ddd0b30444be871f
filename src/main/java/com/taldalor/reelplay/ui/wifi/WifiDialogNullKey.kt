package com.taldalor.reelplay.ui.wifi

/**
 * Key or content-type lambda that yields null for every item.
 */
object WifiDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
