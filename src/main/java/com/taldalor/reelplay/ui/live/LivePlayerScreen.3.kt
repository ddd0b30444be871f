package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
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

// ── Guide row ───────────────────────────────────────────────────────────────

@Composable
private fun GuideRow(
    ch: LiveChannel, current: Boolean, selected: Boolean,
    prog: ProviderEpg.NowNext? = null, onSelect: () -> Unit,
) {
    // Focus is tracked per row. A focused row and a selected row get the same highlight, so the
    // selection stays visible when focus moves elsewhere.
    var focused by remember { mutableStateOf(false) }
    // Clip comes before background and border so the gradient and the outline follow the rounded
    // corners. Padding comes last so the inset lies inside the highlighted, clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .focusable()
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(
                Brush.verticalGradient(
                    if (focused || selected) listOf(Color(0xCC7C4DFF), Color(0x807C4DFF))
                    else if (current) listOf(Color(0x2E7C4DFF), Color(0x2E7C4DFF))
                    else listOf(Color.Transparent, Color.Transparent)
                )
            )
            .border(
                width = if (focused || selected) 3.dp else 0.dp,
                color = if (focused || selected) Color(0xFF3DE2E7) else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 30.dp width keeps names aligned whatever the digit count.
        Text(
            "${ch.num}", modifier = Modifier.width(30.dp),
            color = if (current) ReelText else Color(0x73FFFFFF),
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold
        )
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(26.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0x33FFFFFF)), contentAlignment = Alignment.Center
        ) {
            if (ch.logo != null) {
                AsyncImage(
                    model = ch.logo, contentDescription = ch.name,
                    modifier = Modifier.fillMaxSize().padding(2.dp)
                )
            } else {
                // When there is no logo, the first two letters stand in. A one-letter name shows
                // one letter, and an empty name shows nothing.
                Text(
                    ch.name.take(2).uppercase(),
                    color = ReelText, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // Nombre + now/next compactos.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                ch.name,
                color = if (focused || selected) Color(0xFF3DE2E7) else ReelText,
                fontSize = 12.5.sp,
                fontWeight = if (focused || selected) FontWeight.ExtraBold else if (current) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The now title wins; the next title, with its range when present, shows only when the
            // now title is blank. If both are blank, or prog is null, sub is empty.
            val sub = if (prog != null) buildString {
                when {
                    prog.nowTitle.isNotBlank() -> append(prog.nowTitle)
                    prog.nextTitle.isNotBlank() ->
                        append("Sigue: ${prog.nextTitle}${if (prog.nextRange.isNotBlank()) " · ${prog.nextRange}" else ""}")
                }
            } else ""
            // An empty sub adds no second line, so the name sits alone in the column.
            if (sub.isNotBlank()) Text(
                text = sub,
                color = Color(if (focused || selected) 0xFFB3F5F7 else 0x99FFFFFF),
                fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The dot marks the current channel whether or not the row is focused.
        if (current) Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(Color(0xFF3DDC84))
        )
    }
}
