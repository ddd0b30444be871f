/*
 * Click callback bound to one title: invoking it calls onOpen with that title's id.
 */
package com.taldalor.reelplay.ui.detail

import com.taldalor.reelplay.data.DemoTitle

internal class DetailScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val item: DemoTitle,
) : () -> Unit {
    override fun invoke() {
        onOpen(item.id)
    }
}
