package com.taldalor.reelplay.ui.wifi

/**
 * Content-type lambda that yields null for every item.
 */
object WifiDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
