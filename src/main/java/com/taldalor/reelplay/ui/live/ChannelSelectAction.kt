/*
 * Applies a picker selection by recording the row index, making the channel current, closing the
 * guide and showing the info overlay. Instances serve as no-argument click lambdas.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.LiveChannel

/** Click on a channel row in the picker — switch immediately and show info. */
internal class ChannelSelectAction(
    private val idx: Int,
    private val ch: LiveChannel,
    private val guideSel: MutableIntState,
    private val channel: MutableState<LiveChannel?>,
    private val guideOpen: MutableState<Boolean>,
    private val infoVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        guideSel.intValue = idx
        channel.value = ch
        guideOpen.value = false
        infoVisible.value = true
    }
}
