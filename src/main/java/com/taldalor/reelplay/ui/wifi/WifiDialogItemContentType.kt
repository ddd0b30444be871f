/*
 * Adapts a per-item contentType function to a lookup by list index.
 */
package com.taldalor.reelplay.ui.wifi

class WifiDialogItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
