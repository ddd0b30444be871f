/*
 * Renders one entry of the guide's lazy list by index. A country entry becomes a purple section
 * header, and any other entry becomes a channel row. The shared states supply the playing channel,
 * the guide cursor and now/next data, and they are passed on to each row's click action.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ProviderEpg

/**
 * Conteúdo de cada item da lista do guia: cabeçalho de país para
 * [LiveCountry] e [GuideRow] para [LiveChannel].
 */
class LivePlayerItemContent(
    private val items: List<Any?>,
    private val channelState: MutableState<LiveChannel?>,
    private val guideSelState: MutableIntState,
    private val nowNextState: MutableState<Map<String, ProviderEpg.NowNext>>,
    private val guideOpenState: MutableState<Boolean>,
    private val infoVisibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        when (item) {
            is LiveCountry -> {
                // For example, a country named "Brasil" gives its catalog tag, a middle dot, then
                // "BRASIL".
                val sec = "${LiveCatalog.tag(item.code)} · ${item.name.uppercase()}"
                Text(
                    sec,
                    color = Color(0xFF8B5CFF),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                )
            }
            else -> {
                // Items must be either LiveCountry or LiveChannel. A null or any other type fails
                // this cast.
                val channel = item as LiveChannel
                // Matching by id keeps a row highlighted even when it holds a different instance
                // of the channel. While no channel is set, no row matches.
                val isSel = channel.id == channelState.value?.id
                // The cursor is compared with the list index, which counts header entries as well.
                val isGuideSel = index == guideSelState.intValue
                // This is null when the map has no entry for this channel id.
                val nn = nowNextState.value[channel.id]
                // Keyed on index and channel, so the action is rebuilt only when the row's
                // position or channel changes.
                val onClick = remember(index, channel) {
                    ChannelSelectAction(index, channel, guideSelState, channelState, guideOpenState, infoVisibleState)
                }

                GuideRow(channel, isSel, isGuideSel, nn, onClick)
            }
        }
    }
}
