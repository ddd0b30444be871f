/*
 * A function that ignores its argument and always returns null.
 */
package com.taldalor.reelplay.ui.live

internal object LiveTvScreenNullType: (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null

}
