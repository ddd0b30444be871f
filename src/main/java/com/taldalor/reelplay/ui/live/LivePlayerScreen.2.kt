package com.taldalor.reelplay.ui.live

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.ProviderEpg
import com.taldalor.reelplay.ui.layout.isTelevision
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelText

// Part of the LivePlayerScreen composable: the body of its BoxWithConstraints content, which lays out
// the video surface, loading and status overlays, the channel info bar, the guide and the edge bars.
// Members used here but declared in other parts:
// fun statusMessageText(statusMessage: MutableState<String>): String
// fun scrimAlphaValue(scrimAlpha: State<Float>): Float
// fun isGuideShown(showGuide: MutableState<Boolean>): Boolean
// fun isOverlayShown(showOverlay: MutableState<Boolean>): Boolean
// fun favoriteIdsValue(favoriteIds: MutableState<Set<String>>): Set<String>
// fun ChannelInfoBar(channel: LiveChannel, modifier: Modifier, nowNext: ProviderEpg.NowNext?)
// fun createPlayerView(player: ExoPlayer, playWhenReady: Boolean, context: Context): PlayerView
// fun buildChannelList(channels: List<LiveChannel>, currentChannel: MutableState<LiveChannel?>, selectedIndex: MutableIntState, nowNext: MutableState<Map<String, ProviderEpg.NowNext>>, showGuide: MutableState<Boolean>, showOverlay: MutableState<Boolean>, scope: androidx.compose.foundation.lazy.LazyListScope)
// fun toggleFavorite(onToggleFavorite: (LiveChannel) -> Unit, channel: LiveChannel, favoriteIds: MutableState<Set<String>>)
// fun openGuide(showGuide: MutableState<Boolean>)
// fun isLoading(loading: MutableState<Boolean>): Boolean
// fun isNoAudio(noAudio: MutableState<Boolean>): Boolean
// fun nowNextMap(nowNext: MutableState<Map<String, ProviderEpg.NowNext>>): Map<String, ProviderEpg.NowNext>
// fun favoriteChangeValue(favoriteChange: MutableState<Boolean?>): Boolean?
// fun brightnessValue(brightness: MutableState<Float?>): Float?
// fun volumeValue(volume: MutableState<Float?>): Float?
// fun epgTitleValue(epgTitle: MutableState<String>): String
// fun currentChannelValue(currentChannel: MutableState<LiveChannel?>): LiveChannel?
// fun EdgeBar(value: Float, icon: String, height: Dp, modifier: Modifier)
// fun seekGesture(player: ExoPlayer, showGuide: MutableState<Boolean>, showOverlay: MutableState<Boolean>)
// fun channelGesture(context: Context, player: ExoPlayer, brightness: MutableState<Float?>, volume: MutableState<Float?>)
@Composable
fun BoxWithConstraintsScope.LivePlayerContent(
    context: Context,
    player: ExoPlayer,
    playWhenReady: Boolean,
    scrimAlpha: State<Float>,
    loading: MutableState<Boolean>,
    noAudio: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    epgTitle: MutableState<String>,
    nowNext: MutableState<Map<String, ProviderEpg.NowNext>>,
    currentChannel: MutableState<LiveChannel?>,
    showGuide: MutableState<Boolean>,
    showOverlay: MutableState<Boolean>,
    favoriteIds: MutableState<Set<String>>,
    onToggleFavorite: (LiveChannel) -> Unit,
    channels: List<LiveChannel>,
    channelList: List<LiveChannel>,
    listState: LazyListState,
    selectedIndex: MutableIntState,
    brightness: MutableState<Float?>,
    volume: MutableState<Float?>,
    favoriteChange: MutableState<Boolean?>,
) {
    val isTv = isTelevision(context)
    val isWide = maxWidth > maxHeight

    // Panel de guía proporcional al ancho real (≈38%, acotado).
    val guideWidth = (maxWidth * 0.38f).coerceIn(220.dp, 340.dp)
    // There is no lower bound here. For example, 400dp of height gives 352dp and 600dp is capped
    // at 460dp.
    val guideHeight = (maxHeight * 0.88f).coerceAtMost(460.dp)
    // For example, 300dp of height gives 135dp, 200dp is raised to 110dp and 400dp is capped at
    // 160dp.
    val sideBarHeight = (maxHeight * 0.45f).coerceIn(110.dp, 160.dp)
    val channelNumSize = if (isWide) 26.sp else 34.sp

    // The factory runs only when this view first enters composition, so later changes to player or
    // playWhenReady do not rebuild the view. Children declared after this one in the Box are drawn
    // on top of the video.
    AndroidView(
        factory = { ctx -> createPlayerView(player, playWhenReady, ctx) },
        modifier = Modifier.fillMaxSize(),
    )

    // Velo oscuro sobre el video con la opacidad de scrimAlpha.
    if (scrimAlphaValue(scrimAlpha) > 0.01f) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlphaValue(scrimAlpha))))
    }
    // The spinner is suppressed while a status message is set, so it never shows together with the
    // centred message drawn further down.
    if (isLoading(loading) && statusMessageText(statusMessage).isBlank()) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = Color(0xFF8B5CF6),
                    strokeWidth = 3.dp,
                )
                Spacer(Modifier.height(12.dp))
                Text("Sintonizando…", color = com.taldalor.reelplay.ui.theme.ReelMuted, fontSize = 13.sp)
            }
        }
    }

    // Gestos de superficie — móvil.
    if (!isTv) {
        // The Unit keys keep both gesture coroutines running across recompositions, so they keep
        // the arguments from the first composition. This box covers the whole screen. Only the
        // bars, buttons and guide declared after it sit above it and receive taps first.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { seekGesture(player, showGuide, showOverlay) }
                .pointerInput(Unit) { channelGesture(context, player, brightness, volume) },
        )
    }

    // The channel is read once, and every later null check in this function uses this same value.
    val channel = currentChannelValue(currentChannel)
    // If there is no entry for channel.id in the now/next map, ChannelInfoBar receives null.
    if (channel != null && isOverlayShown(showOverlay)) {
        ChannelInfoBar(
            channel = channel,
            modifier = Modifier.align(Alignment.BottomStart),
            nowNext = nowNextMap(nowNext)[channel.id],
        )

        // The choice depends only on width versus height, not on isTv, so a square or portrait
        // area takes the else branch.
        if (isWide) {
            // ── Móvil horizontal: número + nombre arriba-IZQ, EPG + hint arriba-DER,
            //    la barra del título sola en la franja inferior.
            Row(
                Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(channel.num.toString(), color = ReelText, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(channel.name, color = ReelText, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    Text(
                        channel.category.uppercase(),
                        color = Color(0xB3FFFFFF),
                        fontSize = 9.5.sp,
                    )
                }
            }
            Column(
                Modifier.align(Alignment.TopEnd).padding(16.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = epgTitleValue(epgTitle),
                    color = ReelText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "▲▼ zap · OK guía · tap barra",
                    color = Color(0xB3FFFFFF),
                    fontSize = 9.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x80000000))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        } else {
            // ── Vertical / TV: superpuesto (número top-left, hint top-right). TV igual.
            Column(Modifier.align(Alignment.TopStart).padding(24.dp)) {
                Text(channel.num.toString(), color = ReelText, fontSize = channelNumSize, fontWeight = FontWeight.ExtraBold)
            }
            Text(
                text = "▲▼ cambia · OK/▶ guía",
                color = Color(0xB3FFFFFF),
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(22.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Color(0x80000000))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }

    // The warning sits at the top centre, independent of the overlay and guide state.
    if (isNoAudio(noAudio)) {
        Text(
            "SIN AUDIO — problema del proveedor",
            color = Color(0xFFFBBF24),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xB3000000))
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }

    // Guía in-player: solo la lista, sin blur ni categorías, panel flotante
    // con borde y ancho proporcional.
    if (isGuideShown(showGuide)) {
        // The end padding comes after the fixed width, so the visible panel is guideWidth minus
        // 20dp. Clipping after the padding rounds the inner area, and the border is drawn over the
        // clipped background.
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .width(guideWidth)
                .height(guideHeight)
                .padding(end = 20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xE610081C))
                .border(1.dp, Color(0x3DFFFFFF), RoundedCornerShape(16.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("GUÍA", color = ReelText, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                Text("${channelList.size} canales", color = ReelMuted, fontSize = 11.sp)
            }
            // The list takes the height left below the header. listState comes from the caller, so
            // the scroll position is not owned by this panel and is not reset when the panel is
            // hidden.
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                buildChannelList(
                    channels,
                    currentChannel,
                    selectedIndex,
                    nowNext,
                    showGuide,
                    showOverlay,
                    this
                )
            }
        }
    }

    // Botones de acción: guía + agregar/quitar favorito, abajo a la derecha.
    // Se ocultan mientras la guía está abierta.
    if (isOverlayShown(showOverlay) && !isGuideShown(showGuide)) {
        // Both buttons are hidden while the guide is open, even if the overlay flag is still set.
        if (!isTv) {
            // Favorito: solo en móvil. +=agregar / ✓=favorito.
            if (channel != null) {
                // Membership is checked against the current set on each composition, so toggling
                // the favorite redraws the icon when favoriteIds changes.
                val fav = channel.id in favoriteIdsValue(favoriteIds)
                Text(
                    text = if (fav) "✓" else "+",
                    color = if (fav) Color(0xFF9A6BFF) else ReelText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 22.dp, bottom = 64.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xB3241A3D))
                        .border(1.dp, Color(0x3DFFFFFF), RoundedCornerShape(9.dp))
                        .clickable { toggleFavorite(onToggleFavorite, channel, favoriteIds) }
                        .padding(horizontal = 13.dp, vertical = 6.dp),
                )
            }
        }
        Text(
            "☰ Guía",
            color = ReelText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(22.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xB3241A3D))
                .border(1.dp, Color(0x3DFFFFFF), RoundedCornerShape(9.dp))
                .clickable { openGuide(showGuide) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
    // Null shows nothing, true shows the added text and false the removed text.
    favoriteChangeValue(favoriteChange)?.let { added ->
        Text(
            text = if (added) "★ Agregado a favoritos" else "★ Quitado de favoritos",
            color = ReelText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 96.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xB3241A3D))
                .border(1.dp, Color(0x3DFFFFFF), RoundedCornerShape(9.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }

    // Barra indicadora — brillo (izq) y volumen (der).
    brightnessValue(brightness)?.let { level ->
        EdgeBar(value = level, icon = "🔆", modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp), height = sideBarHeight)
    }
    volumeValue(volume)?.let { level ->
        EdgeBar(value = level, icon = "🔊", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp), height = sideBarHeight)
    }

    // The message is declared after the loading overlay and guide, so it is drawn above them at
    // the centre.
    if (statusMessageText(statusMessage).isNotBlank()) {
        Text(
            text = statusMessageText(statusMessage),
            color = ReelText,
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xCC000000))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }

    // Declared last so it covers every other layer. Without a channel, the info bar, channel
    // number and favorite button are all skipped.
    if (channel == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Canal no encontrado", color = ReelMuted)
        }
    }
}
