/*
 * Builds the main browse screen with a tab bar over a body that switches among a scrolling home
 * feed, movie and series grids, live TV and the saved list. Titles, events, groups and flags all
 * arrive as parameters, and user actions go back out through the callbacks. Only tab choice,
 * selected groups, dialogs and focus are held here. Opening a title records its id in DemoCatalog,
 * and the next composition reads it back as restoreId, so rows and grids can refocus that poster.
 * One feedScroll state is shared by the feed, the back handler, the tab buttons and the top bar.
 */
package com.taldalor.reelplay.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.SportEvent
import com.taldalor.reelplay.data.SportEventOrder
import com.taldalor.reelplay.data.XtGroup
import com.taldalor.reelplay.data.XtItem
import com.taldalor.reelplay.data.toDemo
import com.taldalor.reelplay.ui.SportEventTsComparator
import com.taldalor.reelplay.ui.components.EventCard
import com.taldalor.reelplay.ui.components.EventDetailDialog
import com.taldalor.reelplay.ui.components.ReelplayWordmark
import com.taldalor.reelplay.ui.components.TitleArtwork
import com.taldalor.reelplay.ui.layout.PosterLayout
import com.taldalor.reelplay.ui.layout.rememberPosterLayout
import com.taldalor.reelplay.ui.live.LiveTvLandscape
import com.taldalor.reelplay.ui.live.LiveTvScreen
import com.taldalor.reelplay.ui.runRefreshHome
import com.taldalor.reelplay.ui.theme.ReelCard
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelPurple
import com.taldalor.reelplay.ui.theme.ReelText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The when has no else branch, so adding a HomeTab entry fails to compile until it gets a label
 * here.
 */
private fun tabLabel(t: HomeTab) = when (t) {
    HomeTab.Home -> "Inicio"
    HomeTab.Movies -> "Películas"
    HomeTab.Series -> "Series"
    HomeTab.Live -> "En vivo"
    HomeTab.MyList -> "Mi lista"
}

/** Inicio: pestañas, destacado, filas por género, continuar viendo, eventos de fútbol, grillas y TV en vivo. */
@Composable
fun BrowseScreen(
    api: ReelplayApi,
    store: SessionStore,
    titles: List<DemoTitle>,
    continueWatching: List<DemoTitle>,
    myList: List<DemoTitle>,
    liveCountries: List<LiveCountry>,
    sportEvents: List<SportEvent>,
    planLabel: String,
    catalogReady: Boolean,
    heavyTailDone: Boolean,
    catalogError: String,
    xtMovieGroups: List<XtGroup>,
    xtSeriesGroups: List<XtGroup>,
    estrenos: List<XtItem>,
    xtMovieItems: List<XtItem>,
    xtSeriesItems: List<XtItem>,
    liveRecentTick: Int,
    onOpen: (String) -> Unit,
    onPlay: (String) -> Unit,
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onOpenLive: (Int, String) -> Unit,
    onLoadXtGroup: (String, String) -> Unit,
    onLoadLiveGroup: (String) -> Unit,
    onRefresh: suspend () -> Unit,
    onRoute: (String) -> Unit,
    // Un plan solo legal no sintoniza canales.
    canTune: Boolean,
) {
    // Tab and group choices use rememberSaveable, so they survive recreation of the activity,
    // while the open event and the notices flag below reset.
    var tab by rememberSaveable { mutableStateOf(HomeTab.Home) }
    var movieGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var seriesGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var openEvent by remember { mutableStateOf<SportEvent?>(null) }
    var showNotices by remember { mutableStateOf(false) }
    val feedScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val layout = rememberPosterLayout()
    // Restaura el foco en el título abierto al volver del detalle.
    val restoreId = remember { DemoCatalog.consumeLastOpened() }
    // restoreFocus is handed to every row and grid, and the single item matching restoreId
    // attaches it; gridFocus goes only to the poster grids.
    val restoreFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }
    // Records the id before navigating so the next visit can restore focus to it; keyed on onOpen
    // so the wrapper changes only when the callback does.
    val open: (String) -> Unit = remember(onOpen) { { id: String -> DemoCatalog.lastOpenedId = id; onOpen(id) } }

    // Eventos: en vivo primero, luego por hora de inicio.
    val events = remember(sportEvents) {
        // Kotlin's sortedWith is stable, so the second sort decides the order and events it ranks
        // as equal keep the start-time order from the first sort.
        sportEvents.sortedWith(SportEventTsComparator<SportEvent>()).sortedWith(SportEventOrder())
    }
    // Skips an empty list, so LiveCatalog keeps the previously published events rather than being
    // cleared.
    LaunchedEffect(events) { if (events.isNotEmpty()) LiveCatalog.events = events }
    // Un grupo elegido se vuelve a cargar al volver a la pantalla.
    LaunchedEffect(movieGroup) { movieGroup?.let { onLoadXtGroup("movies", it) } }
    // A null group means "Todas", which uses titles already in memory, so no load is requested.
    LaunchedEffect(seriesGroup) { seriesGroup?.let { onLoadXtGroup("series", it) } }
    // Keyed on tab as well, so switching tabs retries the focus on the newly shown row or grid;
    // the 150 ms delay gives lazy content time to compose the item that holds restoreFocus.
    LaunchedEffect(restoreId, tab) {
        if (restoreId == null) return@LaunchedEffect
        delay(150)
        // requestFocus throws when the requester is not attached to any composed node, for example
        // when the restored item is off screen or on another tab, and runCatching drops that.
        runCatching { restoreFocus.requestFocus() }
    }
    // derivedStateOf makes readers recompose only when this flips between true and false, not on
    // every scrolled pixel.
    val feedScrolled by remember { derivedStateOf { feedScroll.value > 0 } }
    // The first back press returns to Home, the next scrolls the feed to the top, and after that
    // the handler is disabled so back reaches outer handlers.
    BackHandler(enabled = tab != HomeTab.Home || feedScrolled) {
        if (tab != HomeTab.Home) tab = HomeTab.Home
        else scope.launch { homeFeedScrollToStartOnBack(feedScroll) }
    }

    // Focus entering any part of the top bar while on Home scrolls the feed back to its start, so
    // the feed's top is shown when moving up onto the bar.
    Column(Modifier.fillMaxSize().background(ReelNavy)) {
        // Barra superior: marca, buscar, avisos, perfil; debajo, las pestañas.
        Column(Modifier.onFocusChanged { if (it.hasFocus && tab == HomeTab.Home) scope.launch { homeFeedScrollToStartOnTopBarFocus(feedScroll) } }) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReelplayWordmark(height = 26.dp)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "Buscar", tint = ReelText) }
                // Only opens the notices dialog declared at the end of this function.
                IconButton(onClick = { showNotices = true }, content = ComposableSingletonsBrowseScreenKt.notificationsIcon)
                IconButton(onClick = onProfile) { Icon(Icons.Default.AccountCircle, "Perfil", tint = ReelText) }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // Tabs appear in enum declaration order; pressing Home while already on Home also
                // scrolls the feed to the top.
                HomeTab.entries.forEach { t ->
                    TextButton(onClick = {
                        if (t == HomeTab.Home && tab == HomeTab.Home) scope.launch { homeFeedScrollToStart(feedScroll) }
                        tab = t
                    }) {
                        Text(
                            tabLabel(t),
                            color = if (t == tab) ReelCyan else ReelMuted,
                            fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        // weight(1f) gives the body all the height left below the top bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // Only this feed uses feedScroll, so the back handler and the top bar's
                // scroll-to-start act on the home feed alone.
                HomeTab.Home -> Column(Modifier.fillMaxSize().verticalScroll(feedScroll).padding(bottom = 24.dp)) {
                    if (catalogError.isNotBlank()) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(catalogError, color = ReelDanger, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // The scroll to the top runs after the refresh returns or throws,
                            // because runCatching stops the exception from ending the coroutine.
                            TextButton(onClick = { scope.launch { runCatching { runRefreshHome(onRefresh) }; scrollToTop(feedScroll) } }) {
                                Text("Reintentar", color = ReelCyan)
                            }
                        }
                    }
                    // The loading note and the error row can both show at once, since each flag is
                    // checked separately.
                    if (!catalogReady) {
                        Text("Cargando catálogo…", color = ReelMuted, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                    }
                    if (planLabel.isNotBlank()) {
                        Text(planLabel, color = ReelCyan, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                    // The first title is featured; with an empty list no featured card is drawn.
                    titles.firstOrNull()?.let { Featured(it, layout, open, onPlay) }
                    if (continueWatching.isNotEmpty()) {
                        RowHeader("Continuar viendo")
                        ContinueRow(continueWatching, onPlay, layout)
                    }
                    if (events.isNotEmpty()) {
                        RowHeader("Fútbol de hoy")
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Tapping a card sets openEvent, which shows the detail dialog at the
                            // bottom of this function.
                            items(events) { ev -> EventCard(ev) { openEvent = ev } }
                        }
                    }
                    if (estrenos.isNotEmpty()) {
                        RowHeader("Estrenos")
                        // Each premiere is turned into a DemoTitle with false and the label
                        // "Estrenos" so it can use the shared poster row.
                        ContentRow(estrenos.map { it.toDemo(false, "Estrenos") }, open, layout, restoreId, restoreFocus)
                    }
                    // Each title adds its genres list, or its single genre when that list is
                    // empty; values are trimmed, blanks dropped and duplicates kept at first
                    // position. For example, A with [" Drama", "Acción"] and B with [] and genre
                    // "Drama" give ["Drama", "Acción"].
                    val genres = remember(titles) {
                        titles.flatMap { t -> t.genres.ifEmpty { listOf(t.genre) } }
                            .map { it.trim() }.filter { it.isNotBlank() }.distinct()
                    }
                    genres.forEach { g ->
                        val row = titles.filter { it.matchesGenre(g) }
                        if (row.isNotEmpty()) {
                            RowHeader(g)
                            ContentRow(row, open, layout, restoreId, restoreFocus)
                        }
                    }
                    // Shown only once loading is fully finished, so an empty list during loading
                    // does not display this message.
                    if (catalogReady && heavyTailDone && titles.isEmpty()) {
                        Text("Sin títulos aún", color = ReelMuted, modifier = Modifier.padding(16.dp))
                    }
                }
                // With no group chosen, catalog movies are followed by premieres; duplicate ids
                // among them are dropped later by PosterGrid.
                HomeTab.Movies -> CatalogGrid(
                    groups = xtMovieGroups,
                    selected = movieGroup,
                    onSelect = { movieGroup = it },
                    items = if (movieGroup == null) {
                        titles.filter { it.kind == DemoTitle.Kind.MOVIE } + estrenos.map { it.toDemo(false, "Estrenos") }
                    } else {
                        // movieGroup is non-null in this branch, but a delegated var cannot be
                        // smart cast, hence the !!.
                        xtMovieItems.map { it.toDemo(false, movieGroup!!) }
                    },
                    layout = layout,
                    restoreId = restoreId,
                    restoreFocus = restoreFocus,
                    gridFocus = gridFocus,
                    onOpen = open,
                )
                // Unlike movies, the "Todas" series view does not add the premieres.
                HomeTab.Series -> CatalogGrid(
                    groups = xtSeriesGroups,
                    selected = seriesGroup,
                    onSelect = { seriesGroup = it },
                    items = if (seriesGroup == null) {
                        titles.filter { it.kind == DemoTitle.Kind.SERIES }
                    } else {
                        xtSeriesItems.map { it.toDemo(true, seriesGroup!!) }
                    },
                    layout = layout,
                    restoreId = restoreId,
                    restoreFocus = restoreFocus,
                    gridFocus = gridFocus,
                    onOpen = open,
                )
                // Wide layouts get the landscape live screen and narrow ones the portrait screen,
                // both with the same arguments.
                HomeTab.Live -> if (layout.isWide) {
                    LiveTvLandscape(api, store, liveCountries, liveRecentTick, onLoadLiveGroup, onRoute, canTune)
                } else {
                    LiveTvScreen(api, store, liveCountries, liveRecentTick, onLoadLiveGroup, onRoute, canTune)
                }
                HomeTab.MyList -> if (myList.isEmpty()) {
                    Text("Tu lista está vacía", color = ReelMuted, modifier = Modifier.padding(16.dp))
                } else {
                    // Uses the same poster grid and focus restore as the catalog tabs.
                    PosterGrid(myList, layout, restoreId, restoreFocus, gridFocus, open)
                }
            }
        }
    }

    // Tuning registers the chosen channel in LiveCatalog first, then closes the dialog, then opens
    // playback, so the channel is registered before onOpenLive runs.
    openEvent?.let { ev ->
        EventDetailDialog(
            ev = ev,
            canTune = canTune,
            onTune = { ch ->
                LiveCatalog.register(listOf(ch))
                openEvent = null
                onOpenLive(ch.num, ch.id)
            },
            onClose = { openEvent = null },
        )
    }
    // The notices body is the plan label, or "Sin avisos" when that label is blank.
    if (showNotices) {
        AlertDialog(
            onDismissRequest = { showNotices = false },
            confirmButton = { TextButton(onClick = { showNotices = false }) { Text("Cerrar") } },
            title = { Text("Avisos") },
            text = { Text(planLabel.ifBlank { "Sin avisos" }) },
        )
    }
}

/**
 * Shared section title above each feed row.
 */
@Composable
private fun RowHeader(text: String) {
    Text(
        text,
        color = ReelText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}

@Composable
private fun Featured(title: DemoTitle, layout: PosterLayout, onOpen: (String) -> Unit, onPlay: (String) -> Unit) {
    // The whole card opens the detail screen, and so does the "Más info" button below.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ReelCard)
            .clickable { onOpen(title.id) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both sizes keep a 2:3 poster ratio: 160×240 dp when wide, 110×165 dp otherwise.
        TitleArtwork(
            title = title,
            modifier = Modifier
                .width(if (layout.isWide) 160.dp else 110.dp)
                .height(if (layout.isWide) 240.dp else 165.dp)
                .clip(RoundedCornerShape(12.dp)),
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(title.name, color = ReelText, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Joins the non-blank values among year, genre and duration with " · ". For example,
            // "2021", "" and "1h 40m" give "2021 · 1h 40m".
            Text(listOf(title.year, title.genre, title.duration).filter { it.isNotBlank() }.joinToString(" · "), color = ReelMuted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // Falls back to the synopsis when there is no tagline, trimmed to three lines.
            Text(title.tagline.ifBlank { title.synopsis }, color = ReelText, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onPlay(title.playId.ifBlank { title.id }) },
                    colors = ButtonDefaults.buttonColors(containerColor = ReelPurple),
                ) {
                    Icon(Icons.Default.PlayArrow, null)
                    Text("Reproducir")
                }
                TextButton(onClick = { onOpen(title.id) }) { Text("Más info", color = ReelCyan) }
            }
        }
    }
}

@Composable
private fun ContentRow(
    items: List<DemoTitle>,
    onOpen: (String) -> Unit,
    layout: PosterLayout,
    restoreId: String?,
    rowFocus: FocusRequester,
) {
    // Duplicates by id are removed first because LazyRow keys must be unique, and the genre rows
    // can repeat titles.
    val list = items.distinctBy { it.id }
    val keyLookup = ContentRowKeyLookup({ it.id }, list)
    val content = ContentRowItemContent(list, onOpen, layout, restoreId, rowFocus)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by id, or by index when the lookup gives null; the content type is null
        // for every item.
        items(
            count = list.size,
            key = { i -> keyLookup(i) ?: i },
            contentType = ContentRowTypeLookup(ContentRowNullContentType, list),
        ) { i -> content(this, i) }
    }
}

@Composable
private fun ContinueRow(items: List<DemoTitle>, onPlay: (String) -> Unit, layout: PosterLayout) {
    // Same keying as ContentRow, but cards start playback through onPlay and take no part in focus
    // restore.
    val list = items.distinctBy { it.id }
    val keyLookup = ContinueRowKeyLookup({ it.id }, list)
    val content = ContinueRowItemContent(list, onPlay, layout)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(
            count = list.size,
            key = { i -> keyLookup(i) ?: i },
            contentType = ContinueRowTypeLookup(ContinueRowNullContentType, list),
        ) { i -> content(this, i) }
    }
}

@Composable
private fun CatalogGrid(
    groups: List<XtGroup>,
    selected: String?,
    onSelect: (String?) -> Unit,
    items: List<DemoTitle>,
    layout: PosterLayout,
    restoreId: String?,
    restoreFocus: FocusRequester,
    gridFocus: FocusRequester,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The group chips are hidden entirely when there are no groups, leaving only the grid.
        if (groups.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item {
                    TextButton(onClick = { onSelect(null) }) {
                        // "Todas" sends null, which the caller reads as the ungrouped view.
                        Text("Todas", color = if (selected == null) ReelCyan else ReelMuted)
                    }
                }
                items(groups) { g ->
                    TextButton(onClick = { onSelect(g.name) }) {
                        // A chip is highlighted when its name equals the selected group, and its
                        // label shows the group's count in parentheses.
                        Text("${g.name} (${g.count})", color = if (selected == g.name) ReelCyan else ReelMuted)
                    }
                }
            }
        }
        // An empty list shows a message instead of an empty grid.
        if (items.isEmpty()) {
            Text("Sin títulos", color = ReelMuted, modifier = Modifier.padding(16.dp))
        } else {
            PosterGrid(items, layout, restoreId, restoreFocus, gridFocus, onOpen)
        }
    }
}

/** Grilla de pósters; también la usa la búsqueda. */
@Composable
internal fun PosterGrid(
    items: List<DemoTitle>,
    layout: PosterLayout,
    restoreId: String?,
    restoreFocus: FocusRequester,
    gridFocus: FocusRequester,
    onOpen: (String) -> Unit,
) {
    // Kept as List<Any?> for the item lookups, so each item is cast back to DemoTitle where it is
    // used.
    val list: List<Any?> = items.distinctBy { it.id }
    // Matches either the title id or its playId against restoreId; this gives -1 when nothing
    // matches or restoreId is null, assuming no title has a null playId.
    val restoreIndex = list.indexOfFirst { (it as DemoTitle).id == restoreId || it.playId == restoreId }
    val content = PosterGridItemContent(list, restoreIndex, restoreFocus, gridFocus, onOpen)
    // The column count comes from the poster layout, and every item spans a single cell.
    LazyVerticalGrid(
        columns = GridCells.Fixed(layout.gridColumns),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(
            count = list.size,
            key = PosterGridItemKey({ _, item -> (item as DemoTitle).id }, list),
            span = PosterGridItemSpan({ _, _, _ -> GridItemSpan(1) }, list),
            contentType = PosterGridItemType(list),
        ) { i -> content(this, i) }
    }
}
