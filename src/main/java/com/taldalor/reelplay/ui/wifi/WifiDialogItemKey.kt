/*
 * Adapts a per-item key function to a lookup by list index.
 */
package com.taldalor.reelplay.ui.wifi

class WifiDialogItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
