/*
 * Draws poster-style title cards for a Compose UI, each showing a title's artwork on a colour
 * gradient picked from its id. posterBrush maps an id to one palette entry, and TitleArtwork lays
 * the optional remote image over that gradient. PosterCard wraps the artwork in a 2:3 card that
 * grows, casts a shadow and gains a border while focused, and can show the name and a subtitle
 * below it. ContinueCard reuses the same artwork with a darker scrim, a pill-shaped resume label
 * and text underneath, but has no focus styling.
 */
package com.taldalor.reelplay.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.theme.ReelCard
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelText
import kotlin.math.abs

/**
 * Each entry is a two-colour list used by a vertical gradient, so the first colour is at the top
 * and the second at the bottom.
 */
private val PosterPalette = listOf(
    listOf(Color(0xFF3B1D12), Color(0xFFD97706)),
    listOf(Color(0xFF1B3A2A), Color(0xFF34D399)),
    listOf(Color(0xFF12263B), Color(0xFF38BDF8)),
    listOf(Color(0xFF2A123B), Color(0xFFC084FC)),
    listOf(Color(0xFF3B1220), Color(0xFFFB7185)),
    listOf(Color(0xFF1A1A2E), Color(0xFF00D4FF)),
)

fun posterBrush(id: String): Brush {
    // String.hashCode is fixed for a given id, so a title always gets the same pair; for example,
    // a hash of -13 gives abs 13, and 13 % 6 = 1, which picks the second pair.
    val colors = PosterPalette[abs(id.hashCode()) % PosterPalette.size]
    return Brush.verticalGradient(colors)
}

@Composable
fun TitleArtwork(
    title: DemoTitle,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The gradient stays visible behind the image while it is missing or loading.
    Box(
        modifier = modifier.background(posterBrush(title.id)),
        contentAlignment = Alignment.TopStart,
    ) {
        // With a blank URL no image request is built and only the gradient shows; PosterCard then
        // draws the name on the art so the card is not empty.
        if (title.posterUrl.isNotBlank()) {
            val context = LocalContext.current
            // Coil fades the image in over the gradient, and allowHardware(false) asks Coil for a
            // software bitmap instead of a hardware one.
            val request = ImageRequest.Builder(context)
                .data(title.posterUrl)
                .crossfade(true)
                .allowHardware(false)
                .build()
            AsyncImage(
                model = request,
                contentDescription = title.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
                alignment = alignment,
            )
        }
    }
}

/** The same card for callers that name it item: showTitle is showMeta, showLogo draws the name on the art. */
@Composable
fun PosterCard(item: DemoTitle, onClick: () -> Unit, modifier: Modifier = Modifier, showTitle: Boolean = false, showLogo: Boolean = false) =
    PosterCard(item, onClick, modifier, showMeta = showTitle, nameOnArt = showLogo)

@Composable
fun PosterCard(
    title: DemoTitle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showMeta: Boolean = true,
    compact: Boolean = false,
    nameOnArt: Boolean = false,
) {
    // This single remembered flag is written by onFocusChanged and read by the scale animation,
    // the shadow and the border, so all three change together.
    val focused = remember { mutableStateOf(false) }
    // Animates between 1 and 1.05 each time focus changes, rather than jumping between the two
    // sizes.
    val scale by animateFloatAsState(
        targetValue = if (focused.value) 1.05f else 1f,
        label = "cardScale",
    )
    val radius = 12.dp
    // onFocusChanged sits before clickable in the chain, so it observes the focus target that
    // clickable adds. graphicsLayer is applied before the shadow, so the shadow is scaled along
    // with the card.
    Column(
        modifier = modifier
            .onFocusChanged { focused.value = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(
                elevation = if (focused.value) 14.dp else 0.dp,
                shape = RoundedCornerShape(radius),
                ambientColor = Color(0xFF9B6DFF),
                spotColor = Color(0xFF9B6DFF),
            )
            .clickable(onClick = onClick),
    ) {
        // Height is derived from width at 2:3; for example, a card 120dp wide gets artwork 180dp
        // tall. The border is 0dp wide unless the card is focused.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(radius))
                .border(
                    width = if (focused.value) 2.5.dp else 0.dp,
                    color = Color(0xFF9B6DFF),
                    shape = RoundedCornerShape(radius),
                ),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Box children draw in order, so the scrim covers the artwork and any name text is
            // drawn above both.
            TitleArtwork(title = title, modifier = Modifier.fillMaxSize())
            // bottom scrim
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0x66050510)),
                        ),
                    ),
            )
            // Shows the uppercased name when the caller asks for it, or as a fallback when there
            // is no poster image. The name is cut to at most three lines with an ellipsis.
            if (nameOnArt || title.posterUrl.isBlank()) {
                Text(
                    text = title.name.uppercase(),
                    color = ReelText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(10.dp),
                )
            }
        }
        if (showMeta) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = title.name,
                color = ReelText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A non-null continueLabel replaces the subtitle; otherwise year and genre are joined
            // with a middle dot, such as "2021 · Drama".
            Text(
                text = title.continueLabel ?: "${title.year} · ${title.genre}",
                color = ReelMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun ContinueCard(
    title: DemoTitle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike PosterCard, this card has no focus state, so it never scales, casts a shadow or gains
    // a border.
    Column(
        modifier = modifier.clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            TitleArtwork(title = title, modifier = Modifier.fillMaxSize())
            // This scrim uses a much higher alpha than PosterCard's, which keeps the badge text at
            // the bottom readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xE6050510)),
                        ),
                    ),
            )
            // resume badge
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(ReelCard)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                // Shows "Continuar" when the title has no continueLabel.
                Text(
                    text = title.continueLabel ?: "Continuar",
                    color = ReelText,
                    fontSize = 10.sp,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = title.name,
            color = ReelText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // When continueLabel is set, it appears both in the badge and here; otherwise this line
        // shows the year.
        Text(
            text = title.continueLabel ?: title.year,
            color = ReelMuted,
            fontSize = 11.sp,
        )
    }
}
