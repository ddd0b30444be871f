package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.DemoTitle

/** Referencia a la función toggleList de LoggedInApp. */
internal class LoggedInToggleList(
    private val myList: MutableState<List<DemoTitle>>,
) : (DemoTitle) -> Unit {
    /**
     * Toggles the title in the shared myList state held by reference.
     */
    override fun invoke(title: DemoTitle) = loggedInAppToggleList(myList, title)
}
