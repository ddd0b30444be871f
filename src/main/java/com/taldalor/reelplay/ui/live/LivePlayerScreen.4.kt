package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.ProviderEpg
import com.taldalor.reelplay.ui.theme.ReelText

// ChannelInfoBar draws a live channel's logo or initials, its name, a live badge,
// its number and category, and the current and next programme titles when they
// are present.
@Composable
private fun ChannelInfoBar(channel: LiveChannel, modifier: Modifier = Modifier, next: ProviderEpg.NowNext? = null) {
    // The gradient runs from transparent at the top to black at alpha 0xF2.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF2000000))))
            .padding(horizontal = 26.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed 132×76 box gives a logo and the initials the same footprint. clip comes before
        // background so the fill follows the rounded corners.
        Box(
            modifier = Modifier
                .width(132.dp)
                .height(76.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x40FFFFFF))
                .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Only a null logo falls back to initials; any non-null value, even a blank one, goes
            // to AsyncImage.
            if (channel.logo != null) {
                AsyncImage(
                    model = channel.logo, contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                )
            } else {
                // take(2) returns the whole name when it is shorter than two characters, and an
                // empty name gives empty text.
                Text(
                    channel.name.take(2).uppercase(),
                    color = ReelText, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title row: the channel name (left) and the live badge inline to its right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(channel.name, color = ReelText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "EN VIVO", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xFFE0252A))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(
                "Canal ${channel.num} · ${channel.category}",
                color = Color(0xB3FFFFFF), fontSize = 11.5.sp,
            )
            // EPG now/next, when present
            if (next != null && (next.nowTitle.isNotBlank() || next.nextTitle.isNotBlank())) {
                // The outer check makes this spacer appear only when at least one programme line
                // below will render, so a NowNext with both titles blank adds no stray gap.
                Spacer(Modifier.height(2.dp))
                if (next.nowTitle.isNotBlank())
                    // The range is appended only when non-blank, so a missing time never leaves a
                    // dangling " · " after the title. Both programme lines are capped at one line
                    // with an ellipsis, keeping the bar's height fixed however long the titles
                    // are.
                    Text(next.nowTitle + (if (next.nowRange.isNotBlank()) " · ${next.nowRange}" else ""),
                        color = Color(0xFF3DE2E7), fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (next.nextTitle.isNotBlank())
                    Text("Sigue: " + next.nextTitle + (if (next.nextRange.isNotBlank()) " · ${next.nextRange}" else ""),
                        color = Color(0x80FFFFFF), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
