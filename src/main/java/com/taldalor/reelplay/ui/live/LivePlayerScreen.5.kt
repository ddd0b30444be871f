package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.ui.theme.ReelText

// A vertical edge bar that displays a level with its icon and percentage, and small
// helpers that write or read the live player screen's state holders.

@Composable
private fun EdgeBar(level: Float, icon: String, trackH: androidx.compose.ui.unit.Dp = 150.dp, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        // The clip comes before the background and also applies to the child fill, so both the
        // track and the fill keep the 5.dp rounded corners.
        Box(
            Modifier
                .width(9.dp)
                .height(trackH)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0x66000000))
                .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(5.dp))
        ) {
            // Aligning to BottomStart makes the fill rise from the bottom of the track as the
            // level grows.
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(level.coerceIn(0f, 1f))
                    .align(Alignment.BottomStart)
                    .background(Brush.verticalGradient(listOf(Color(0xFFB39DDB), Color(0xFF7C4DFF))))
            )
        }
        Spacer(Modifier.height(6.dp))
        // The label uses the raw level, not the clamped one, so 1.5 reads "150%" while the bar
        // stays full. toInt() truncates toward zero, so 0.999 shows "99%".
        Text("${(level * 100).toInt()}%", color = ReelText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Each setter replaces the holder's value, so any composable reading that state recomposes.
 */
internal fun setChannel(state: androidx.compose.runtime.MutableState<com.taldalor.reelplay.data.LiveChannel>, value: com.taldalor.reelplay.data.LiveChannel) { state.value = value }
internal fun setSubtitle(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readFloat(state: androidx.compose.runtime.State<Float>): Float = state.value
private fun setText(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setNowNext(state: androidx.compose.runtime.MutableState<Map<String, com.taldalor.reelplay.data.ProviderEpg.NowNext>>, value: Map<String, com.taldalor.reelplay.data.ProviderEpg.NowNext>) { state.value = value }
private fun setLabel(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setTitle(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
/**
 * MutableIntState stores an unboxed Int through intValue.
 */
private fun setIntValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setSecondIntValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

internal fun setIds(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLevel(state: androidx.compose.runtime.MutableState<Float>, value: Float) { state.value = value }
internal fun setVolume(state: androidx.compose.runtime.MutableState<Float>, value: Float) { state.value = value }
internal fun setPage(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
