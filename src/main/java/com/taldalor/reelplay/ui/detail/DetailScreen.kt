/*
 * Renders the detail page for one catalog title: a hero with a play button, then the synopsis,
 * episodes grouped by season, an action row and a carousel of similar titles. The title is looked
 * up from DemoCatalog on each change of titleId or seriesTick. A LaunchedEffect asks the caller,
 * through onIngestSeries, to load episodes for "xs" ids that have none yet. Playback, navigation
 * and the list and like toggles all go out through callbacks, so the screen never changes the
 * catalog itself. A local showSimilar flag replaces the whole page with SimilarGridView, and that
 * grid's back action clears the flag to return.
 */
package com.taldalor.reelplay.ui.detail

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.ui.components.PosterCard
import com.taldalor.reelplay.ui.components.TitleArtwork
import com.taldalor.reelplay.ui.layout.rememberPosterLayout
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelOrange
import com.taldalor.reelplay.ui.theme.ReelText

/**
 * Pantalla de detalle: hero con botón de play + sinopsis + temporadas/episodios + acciones
 * + "Más como esto". En tablet → hero a 2 columnas.
 */
@Composable
fun DetailScreen(
    titleId: String,
    inMyList: Boolean,
    liked: Boolean = false,
    onBack: () -> Unit,
    onPlay: (String) -> Unit,
    onToggleList: (DemoTitle) -> Unit,
    onToggleLike: (DemoTitle) -> Unit = {},
    onOpen: (String) -> Unit,
    seriesTick: Int = 0,
    onIngestSeries: (String) -> Unit = {},
) {
    // Keyed on seriesTick as well as titleId, so when the caller bumps seriesTick the catalog is
    // read again. Newly ingested episodes then appear without the id changing.
    val title = remember(titleId, seriesTick) { DemoCatalog.byId(titleId) }
    // Series ("xs…") sin episodios cargados: pide su ingesta al entrar al detalle.
    LaunchedEffect(titleId) {
        // The effect is keyed on titleId only, so it runs on first composition and on each id
        // change, not on each seriesTick change. It checks the title read in that composition, so
        // a series that already has episodes is never requested again.
        if (titleId.startsWith("xs") && title.episodes.isEmpty()) onIngestSeries(titleId)
    }
    val layout = rememberPosterLayout()
    val context = LocalContext.current
    // This uses plain remember, so the flag survives recomposition but not a configuration change.
    // After a rotation the detail page is shown again.
    var showSimilar by remember { mutableStateOf(false) }

    // "Más como esto" abre un grid dedicado.
    if (showSimilar) {
        // The early return drops the detail Column from composition, so its remembered scroll
        // state is discarded. Coming back from the grid starts the page at the top.
        SimilarGridView("Más como esto", onOpen) { showSimilar = false }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(ReelNavy)
            .verticalScroll(rememberScrollState()),
    ) {
        // isWide from rememberPosterLayout picks the layout. The wide branch uses side-by-side art
        // and text, and the narrow branch uses a full-width image with overlays.
        if (layout.isWide) {
            // Tablet: hero a 2 columnas (arte IZQ grande + info DER) con play centrado sobre el arte.
            Box(Modifier.fillMaxWidth()) {
                // The Row is placed first in the Box and the back IconButton after it, so the
                // button draws on top. With a 380dp height minus 20dp vertical padding on each
                // side, the art is 340dp tall and, at 2:3 taken from height, about 227dp wide.
                Row(Modifier
                    .fillMaxWidth()
                    .height(380.dp)
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // arte con play centrado encima
                    Box(Modifier
                        .fillMaxHeight()
                        .aspectRatio(2f / 3f, matchHeightConstraintsFirst = true)
                        .clip(RoundedCornerShape(16.dp))) {
                        TitleArtwork(title, Modifier.fillMaxSize())
                        Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
                            PlayBadge({ onPlay(title.id) }, size = 64.dp, iconSize = 36.dp)
                        }
                    }
                    // weight(1f) gives the text column the width left over after the art and the
                    // 24dp gap. Bottom arrangement lines the title text up with the bottom of the
                    // art.
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Text(title.name.uppercase(), color = ReelText, fontSize = 34.sp,
                            fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                        Text("${title.year} · ${title.duration} · ${title.rating}", color = ReelMuted, fontSize = 15.sp)
                    }
                }
                // Back flotante arriba-izq, igual que en phone.
                IconButton(onBack, Modifier.statusBarsPadding().padding(8.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
                }
            }
        } else {
            // Phone: hero
            Box(Modifier.fillMaxWidth().height(360.dp)) {
                // TopCenter keeps the top of the artwork visible when it is cropped into the fixed
                // 360dp hero.
                TitleArtwork(title, Modifier.fillMaxSize(), alignment = Alignment.TopCenter)
                // Declared after the artwork and before the button and texts, so the fade to
                // ReelNavy covers the image but stays under the controls. The hero bottom
                // therefore blends into the page background.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, ReelNavy))),
                )
                // back flotante arriba-izq sobre el hero
                IconButton(onBack, Modifier.statusBarsPadding().padding(8.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Color.White)
                }
                Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
                    PlayBadge({ onPlay(title.id) }, size = 72.dp, iconSize = 40.dp)
                }
                Column(Modifier.align(Alignment.BottomStart).padding(20.dp)) {
                    Text(title.name.uppercase(), color = ReelText, fontSize = 34.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                    Text("${title.year} · ${title.duration} · ${title.rating}", color = ReelMuted, fontSize = 13.sp)
                }
            }
        }

        Text(title.synopsis, modifier = Modifier.padding(horizontal = 20.dp), color = ReelText, fontSize = 15.sp, lineHeight = 22.sp)

        // SERIES: temporadas + episodios. Cada episodio = play directo.
        if (title.episodes.isNotEmpty()) {
            // groupBy keeps the list order of episodes within each season, and toSortedMap orders
            // the seasons by number. For example, episodes from seasons 2, 1, 2 render as
            // "Temporada 1" and then "Temporada 2".
            title.episodes.groupBy { it.seasonNumber }.toSortedMap().forEach { (season, eps) ->
                Text("Temporada $season", color = ReelText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 8.dp))
                // Each episode row passes the episode's own id to onPlay, not the series id used
                // by the hero PlayBadge.
                eps.forEach { ep ->
                    Row(Modifier.fillMaxWidth().clickable { onPlay(ep.id) }.padding(horizontal = 20.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Builds a label such as "T1E3 · name". Long names are cut to two
                            // lines with an ellipsis.
                            Text("T${ep.seasonNumber}E${ep.episodeNumber} · ${ep.name}", color = ReelText, fontSize = 15.sp,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The duration line is omitted when blank, so rows without it are
                            // shorter.
                            if (ep.duration.isNotBlank()) Text(ep.duration, color = ReelMuted, fontSize = 12.sp)
                        }
                        Icon(Icons.Filled.PlayArrow, "Reproducir", tint = ReelCyan)
                    }
                }
            }
        }

        // Acciones: lista, me gusta y compartir
        Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Only the label reflects inMyList; the Add icon stays the same in both states. The
            // whole title object is handed back so the caller can add or remove it.
            DetailAction(if (inMyList) "En tu lista" else "Mi Lista", Icons.Filled.Add) { onToggleList(title) }
            DetailAction(
                "Me gusta",
                if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            ) { onToggleLike(title) }
            DetailAction("Compartir", Icons.Filled.Share) {
                // runCatching swallows any exception from startActivity, such as no app handling
                // ACTION_SEND. In that case the tap does nothing visible.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "${title.name} — míralo en REELPLAY")
                        },
                    )
                }
            }
        }

        // Más como esto (carrusel) — "ver todo" abre el grid dedicado.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Más como esto", color = ReelText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { showSimilar = true }) {
                Text("Ver todo", color = ReelCyan)
            }
        }
        LazyRow(
            Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // DemoCatalog.similar takes no title argument here, so this carousel and the grid read
            // the same list.
            val sims = DemoCatalog.similar
            // Keying by id ties each item's remembered interaction source to that title rather
            // than to its position.
            items(sims, key = { it.id }) { s ->
                val ms = remember { MutableInteractionSource() }
                // The ripple is disabled, so the focus state drives the only feedback: a white
                // 2.5dp border drawn in the same rounded shape as the clip.
                val mf by ms.collectIsFocusedAsState()
                // Width comes from layout.rowPosterWidth, and the artwork height follows from its
                // 2:3 ratio.
                Column(
                    Modifier
                        .width(layout.rowPosterWidth)
                        .then(if (mf) Modifier.border(2.5.dp, Color.White, RoundedCornerShape(12.dp)) else Modifier)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(interactionSource = ms, indication = null) { onOpen(s.id) }
                        .padding(4.dp),
                ) {
                    Box {
                        TitleArtwork(s, Modifier.aspectRatio(2f / 3f))
                    }
                    Text(s.name, color = ReelText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                }
            }
        }
    }
}

/**
 * A circular orange play button whose own interaction source tracks focus. The 3dp border is
 * always drawn and only turns from transparent to white on focus, so the badge does not change
 * size.
 */
@Composable
private fun PlayBadge(onClick: () -> Unit, size: androidx.compose.ui.unit.Dp, iconSize: androidx.compose.ui.unit.Dp) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(ReelOrange)
            .border(3.dp, if (focused) Color.White else Color.Transparent, CircleShape)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.PlayArrow, "Reproducir", tint = Color.White, modifier = Modifier.size(iconSize))
    }
}

/** Grid dedicado de "más como esto" (scroll de rejilla), con back interno. */
@Composable
private fun SimilarGridView(label: String, onOpen: (String) -> Unit, onBack: () -> Unit) {
    // While the grid is composed, system back runs onBack, which clears showSimilar. Once the grid
    // leaves composition, this handler is removed and back falls through to outer handlers.
    BackHandler(onBack = onBack)
    val layout = rememberPosterLayout()
    Column(Modifier.fillMaxSize().background(ReelNavy).statusBarsPadding()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = ReelText)
            }
            Text(label, color = ReelText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        // Rows are built eagerly inside a vertically scrolling Column rather than a lazy grid, so
        // every similar title is composed at once.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            val all = DemoCatalog.similar
            // chunked splits the list into rows of gridColumns, which must be positive. For
            // example, 7 titles with 3 columns give rows of 3, 3 and 1.
            for (row in all.chunked(layout.gridColumns)) {
                Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { t -> PosterCard(t, onClick = { onOpen(t.id) }, modifier = Modifier.weight(1f), showLogo = true) }
                    // Fills the short last row with weighted spacers, so that a lone card keeps a
                    // third of the width instead of stretching. In the 7-title example, this adds
                    // 2 spacers.
                    repeat(layout.gridColumns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Acción del detalle: icono con su etiqueta debajo. */
@Composable
private fun DetailAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The default ripple indication applies here, unlike the focus-border items above. The
    // horizontal padding sets the spacing between the evenly arranged actions.
    Column(
        Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, label, tint = ReelText)
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        Text(label, color = ReelMuted, fontSize = 12.sp)
    }
}
