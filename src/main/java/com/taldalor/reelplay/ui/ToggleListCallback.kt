/*
 * Binds toggleList to one list state as a reusable (DemoTitle) -> Unit handler.
 */
package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.DemoTitle

private class ToggleListCallback(
    private val myList: MutableState<List<DemoTitle>>,
) : (DemoTitle) -> Unit {
    override fun invoke(t: DemoTitle) {
        toggleList(myList, t)
    }
}
