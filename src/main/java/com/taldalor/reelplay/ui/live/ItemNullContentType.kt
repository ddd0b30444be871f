package com.taldalor.reelplay.ui.live

/** Content type for every item is null; the lookup only checks the index. */
class ItemNullContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in ItemKeyLambda.
        items[index]
        return null
    }
}
