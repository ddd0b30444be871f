/*
 * Click callback that, when invoked, passes the captured title's id to onOpen.
 */
package com.taldalor.reelplay.ui.home

import com.taldalor.reelplay.data.DemoTitle

internal class PosterOpenAction(
    private val onOpen: (String) -> Unit,
    private val item: DemoTitle,
) : () -> Unit {
    override fun invoke() = onOpen(item.id)
}
