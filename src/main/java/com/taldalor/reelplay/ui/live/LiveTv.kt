/*
 * Shows the live TV tab in two layouts: a single list on phones, or groups on the left and
 * channels on the right on TV. Group codes, favourite and recent channels, and the now-playing
 * titles each come from their own effect and are kept in Compose state. Opening a group goes
 * through setExpanded, which sends the adult group to a PIN dialog until the store marks it
 * unlocked. Playing a channel records it as recent and as the focus target, sets LiveCatalog's
 * player fields, then navigates to the player route. Now/next data reaches every ChannelRow
 * through LocalNowNext rather than through parameters.
 */
package com.taldalor.reelplay.ui.live

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ProviderEpg
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.SportEvent
import com.taldalor.reelplay.ui.components.EventCard
import com.taldalor.reelplay.ui.components.EventDetailDialog
import com.taldalor.reelplay.ui.theme.ReelCard
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelOrange
import com.taldalor.reelplay.ui.theme.ReelText
import com.taldalor.reelplay.ui.unlockAdultPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Grupo de adultos: se abre solo con el PIN.
private const val ADULT_GROUP = "ZZ-ADULTOS"

/** Ahora/Siguiente de los canales listados, por id de canal. */
private val LocalNowNext = compositionLocalOf { emptyMap<String, ProviderEpg.NowNext>() }

/** Pestaña En vivo en teléfonos: Hoy, favoritos, recientes y grupos; un grupo abierto muestra sus canales. */
@Composable
fun LiveTvScreen(
    api: ReelplayApi, store: SessionStore, liveCountries: List<LiveCountry>, liveRecentTick: Int,
    onLiveGroup: (String) -> Unit, open: (String) -> Unit, canTune: Boolean = true,
) = LiveTv(api, store, liveCountries, liveRecentTick, onLiveGroup, open, canTune, landscape = false)

/** Pestaña En vivo en TV y pantallas anchas: grupos a la izquierda, canales a la derecha. */
@Composable
fun LiveTvLandscape(
    api: ReelplayApi, store: SessionStore, liveCountries: List<LiveCountry>, liveRecentTick: Int,
    onLiveGroup: (String) -> Unit, open: (String) -> Unit, canTune: Boolean = true,
) = LiveTv(api, store, liveCountries, liveRecentTick, onLiveGroup, open, canTune, landscape = true)

@Composable
private fun LiveTv(
    api: ReelplayApi, store: SessionStore, liveCountries: List<LiveCountry>, liveRecentTick: Int,
    onLiveGroup: (String) -> Unit, open: (String) -> Unit, canTune: Boolean, landscape: Boolean,
) {
    val context = LocalContext.current
    // s supplies the shared item contents used below: the Today, RECIENTES and GRUPOS headers, the
    // section spacer and the loading notice.
    val s = `ComposableSingletons$LiveTvScreenKt`
    // Grupos del catálogo (loadLiveGroup les pone canales); sin ninguno cargado se piden aquí.
    val ownLoad = remember { mutableIntStateOf(0) }
    // Runs once. It loads groups only when neither LiveCatalog nor the caller has any. ownLoad is
    // bumped even if the load throws, so groups is recomputed either way.
    LaunchedEffect(Unit) {
        if (LiveCatalog.countries.isEmpty() && liveCountries.isEmpty()) {
            runCatching { withContext(Dispatchers.IO) { api.loadLiveGroups() } }
            ownLoad.intValue++
        }
    }
    // Recomputed only when the caller's list, the recents tick or ownLoad changes. LiveCatalog's
    // groups win over the caller's whenever they are non-empty.
    val groups = remember(liveCountries, liveRecentTick, ownLoad.intValue) { LiveCatalog.countries.ifEmpty { liveCountries } }
    // The code of the open group, or null when the group list is shown. It is saveable, so the
    // open group survives recreation.
    val expanded = rememberSaveable { mutableStateOf<String?>(null) }
    // The group code waiting behind the PIN dialog. Non-null shows AdultPinDialog.
    val pinFor = remember { mutableStateOf<String?>(null) }
    // Every way of opening or closing a group goes through here, so the adult group cannot open
    // while store.adultUnlocked is false.
    val setExpanded: (String?) -> Unit = { code ->
        if (code == ADULT_GROUP && !store.adultUnlocked) pinFor.value = code else expanded.value = code
    }
    // Consumes a group queued elsewhere exactly once, clearing it first so a later composition
    // does not reopen it, and still passes it through the PIN check.
    LaunchedEffect(Unit) { LiveCatalog.pendingOpenGroup?.let { LiveCatalog.pendingOpenGroup = null; setExpanded(it) } }
    // Empty when nothing is open, when the code is not in groups, or while the group's channels
    // are not loaded yet.
    val channels = groups.firstOrNull { it.code == expanded.value }?.channels.orEmpty()
    // Asks the caller to load an opened group that has no channels. It is keyed only on expanded,
    // so the arrival of the channels does not fire it again.
    LaunchedEffect(expanded.value) { expanded.value?.let { if (channels.isEmpty()) onLiveGroup(it) } }
    // Back closes the open group. With no group open, the handler is disabled and back goes to the
    // next handler.
    BackHandler(enabled = expanded.value != null) { expanded.value = null }

    // Recientes y favoritos, en el orden guardado.
    val favIds = remember { mutableStateOf(store.favLiveIds().toSet()) }
    val recents = remember { mutableStateOf(emptyList<LiveChannel>()) }
    val favs = remember { mutableStateOf(emptyList<LiveChannel>()) }
    // Re-runs after every favourite toggle. Recents and favourites are fetched in one batch of
    // distinct ids: recents [a, b] and favourites {b, c} request [a, b, c]. Ids the API does not
    // return are dropped, and a failed load empties both lists.
    LaunchedEffect(favIds.value) {
        val rec = store.recentLiveIds()
        val byId = runCatching { withContext(Dispatchers.IO) { api.loadLiveIds((rec + favIds.value).distinct()) } }
            .getOrDefault(emptyList()).associateBy { it.id }
        recents.value = rec.mapNotNull { byId[it] }
        favs.value = favIds.value.mapNotNull { byId[it] }
    }
    val nowNext = remember { mutableStateOf(emptyMap<String, ProviderEpg.NowNext>()) }
    // Fetches now/next for the open group plus recents plus favourites. A channel in several lists
    // is passed more than once. A failure keeps the previous map.
    LaunchedEffect(channels, recents.value, favs.value) {
        nowNext.value = runCatching { withContext(Dispatchers.IO) { fetchNowNextList(context, channels + recents.value + favs.value) } }
            .getOrDefault(nowNext.value)
    }

    // El último canal abierto recupera el foco al volver del reproductor.
    val focusChannel = rememberSaveable { mutableStateOf(store.recentLiveIds().firstOrNull()) }
    val chanFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    // Order matters: the recent entry and the focus target are stored before navigating.
    // playerGroup is the first loaded group that contains the channel, or null if none does. The
    // id is URI-encoded for the query string.
    val play: (LiveChannel) -> Unit = { ch ->
        store.addRecentLive(ch.id)
        focusChannel.value = ch.id
        LiveCatalog.playerGroup = groups.firstOrNull { g -> g.channels.any { it.id == ch.id } }?.code
        LiveCatalog.playerChannel = ch.id
        open("live-player/${ch.num}?chid=${Uri.encode(ch.id)}")
    }
    // Re-reads the ids from the store instead of flipping the set locally. The new set restarts
    // the effect that loads the recent and favourite channels.
    val toggleFav: (LiveChannel) -> Unit = { ch -> store.toggleFavLive(ch.id); favIds.value = store.favLiveIds().toSet() }
    // Only events with a blank dayLabel count as today's and are shown.
    val events = LiveCatalog.events.filter { it.dayLabel.isBlank() }
    val eventSel = remember { mutableStateOf<SportEvent?>(null) }

    // Adds exactly three items (header, card row, spacer) when there are events. groupsBase below
    // depends on that count.
    fun LazyListScope.eventsRow() {
        if (events.isEmpty()) return
        item(content = s.todayHeader)
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(events) { ev -> EventCard(ev) { eventSel.value = ev } }
            }
        }
        item(content = s.sectionSpacer)
    }
    // The tag prefixes each key, so a channel shown in both recents and favourites of the same
    // LazyColumn still gets a unique key.
    fun LazyListScope.proChannels(tag: String, list: List<LiveChannel>) =
        items(list.size, LiveTvLandscapeChannelKey({ tag + it.id }, list), LiveTvLandscapeChannelContentType(LiveTvLandscapeChannelNullType, list)) {
            LiveTvLandscapeChannelItem(it, list, play, favIds.value, toggleFav, chanFocus, focusChannel.value)
        }

    // Every ChannelRow inside reads its now-playing title from this map.
    CompositionLocalProvider(LocalNowNext provides nowNext.value) {
        if (!landscape) {
            val listState = rememberLazyListState()
            // Índice de la cabecera GRUPOS: Hoy, favoritos y recientes van antes, con cabecera y separador.
            val groupsBase = (if (events.isNotEmpty()) 3 else 0) +
                (if (favs.value.isNotEmpty()) favs.value.size + 2 else 0) + (if (recents.value.isNotEmpty()) recents.value.size + 2 else 0)
            // The group that was open before the latest change of expanded.
            val lastGroup = remember { mutableStateOf<String?>(null) }
            // Runs on first composition and on every open or close. Closing a group that is still
            // in groups scrolls back to its row. Every other case jumps to the top.
            LaunchedEffect(expanded.value) {
                // Al cerrar un grupo la lista vuelve a él.
                val gi = groups.indexOfFirst { it.code == lastGroup.value }
                if (expanded.value == null && gi >= 0) listState.scrollToGroupRow(groupsBase, gi) else listState.scrollToItem(0)
                lastGroup.value = expanded.value
            }
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(12.dp)) {
                val exp = expanded.value
                // With no group open the list is: today, favourites, recents, then the GROUPS
                // header and one row per group.
                if (exp == null) {
                    eventsRow()
                    val f = favs.value
                    if (f.isNotEmpty()) {
                        item { PanelHeader("FAVORITOS") }
                        items(f.size, LiveTvScreenChannelKey({ "f" + it.id }, f), LiveTvScreenChannelContentType(LiveTvScreenNullType, f)) {
                            LiveTvScreenChannelItem(it, f, play, toggleFav, chanFocus, focusChannel.value)
                        }
                        item(content = s.sectionSpacer)
                    }
                    val r = recents.value
                    if (r.isNotEmpty()) {
                        item(content = s.recentsHeader)
                        items(r.size, RecentItemKey({ "r" + it.id }, r), RecentItemContentType(RecentNullContentType, r)) {
                            RecentItemContent(r, play, favIds.value, toggleFav, chanFocus, focusChannel)(this, it)
                        }
                        item(content = s.sectionSpacer)
                    }
                    item(content = s.groupsHeader)
                    if (groups.isEmpty()) item(content = s.loadingNotice)
                    // Group rows are keyed by code and are never drawn as active here.
                    items(groups.size, ItemKeyLambda({ _, c -> c.code }, groups), ItemNullContentType(groups)) { gi ->
                        val c = groups[gi]
                        GroupRowPro(c.name, c.count, false, c.code, Modifier) { setExpanded(c.code) }
                    }
                } else {
                    // Header row of the open group. It shows as active, and clicking it closes the
                    // group. It falls back to the code and a count of 0 when the group is not in
                    // groups.
                    val c = groups.firstOrNull { it.code == exp }
                    item { GroupRowPro(c?.name ?: exp, c?.count ?: 0, true, exp, Modifier) { setExpanded(null) } }
                    // The loading notice stays until the caller's load fills the group's channels.
                    if (channels.isEmpty()) item(content = s.loadingNotice)
                    items(channels.size, GroupChannelItemKey({ "c" + it.id }, channels), GroupChannelItemContentType(GroupChannelNullContentType, channels)) {
                        GroupChannelItemContent(channels, play, favIds.value, toggleFav, chanFocus, focusChannel)(this, it)
                    }
                }
            }
        } else {
            // Picks the group row that carries groupFocus: the open group, otherwise the first
            // group.
            val focusGroup = expanded.value ?: groups.firstOrNull()?.code ?: ""
            // Keyed on whether groups exist, so it fires when groups first appear, not on every
            // list change.
            LaunchedEffect(groups.isNotEmpty()) {
                if (groups.isEmpty()) return@LaunchedEffect
                // The short pause gives the lists time to compose, so a requester can be attached
                // before focus is asked for.
                delay(150)
                // requestFocus throws when no row carries chanFocus, for example when the last
                // played channel is not on screen. Focus then falls back to the group row.
                if (runCatching { chanFocus.requestFocus() }.isFailure) runCatching { groupFocus.requestFocus() }
            }
            Row(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.width(280.dp).fillMaxHeight(), contentPadding = PaddingValues(12.dp)) {
                    item(content = s.groupsHeader)
                    if (groups.isEmpty()) item(content = s.loadingNotice)
                    items(groups.size, LiveTvLandscapeGroupKey({ it.code }, groups), LiveTvLandscapeGroupContentType(LiveTvLandscapeGroupNullType, groups)) {
                        LiveTvLandscapeGroupItem(it, groups, expanded.value, setExpanded, focusGroup, groupFocus)
                    }
                }
                // The right pane shows recents before favourites, unlike the phone list.
                // Favourites get no trailing spacer.
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), contentPadding = PaddingValues(12.dp)) {
                    val exp = expanded.value
                    if (exp == null) {
                        eventsRow()
                        if (recents.value.isNotEmpty()) {
                            item(content = s.recentsHeader)
                            proChannels("r", recents.value)
                            item(content = s.sectionSpacer)
                        }
                        if (favs.value.isNotEmpty()) {
                            item { PanelHeader("FAVORITOS") }
                            proChannels("f", favs.value)
                        }
                    } else {
                        // The header falls back to the raw code when the group is not in groups.
                        item { PanelHeader(groups.firstOrNull { it.code == exp }?.name ?: exp) }
                        if (channels.isEmpty()) item(content = s.loadingNotice)
                        proChannels("c", channels)
                    }
                }
            }
        }
    }

    // On success the group is opened directly rather than through setExpanded, since adultUnlocked
    // has just been set.
    pinFor.value?.let { code ->
        AdultPinDialog(api, landscape, onOk = { store.adultUnlocked = true; pinFor.value = null; expanded.value = code }, onDismiss = { pinFor.value = null })
    }
    eventSel.value?.let { ev ->
        EventDetailDialog(
            ev = ev,
            canTune = canTune,
            onTune = { ch -> eventSel.value = null; LiveCatalog.register(listOf(ch)); play(ch) },
            onClose = { eventSel.value = null },
        )
    }
}

/** Fila de canal: logo, número y nombre, lo que se emite ahora y la estrella de favorito. */
@Composable
internal fun ChannelRow(
    ch: LiveChannel, onPlay: (LiveChannel) -> Unit, isFav: Boolean, onToggleFav: (LiveChannel) -> Unit, modifier: Modifier = Modifier,
) {
    // Empty when the channel has no now/next entry. A blank title hides the second line.
    val now = LocalNowNext.current[ch.id]?.nowTitle.orEmpty()
    Row(modifier.fillMaxWidth().clickable { onPlay(ch) }.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(ch.logo, null, Modifier.size(40.dp))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            // Channels whose alive flag is false are drawn in the muted colour but stay clickable.
            Text("${ch.num}  ${ch.name}", color = if (ch.alive) ReelText else ReelMuted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (now.isNotBlank()) Text(now, color = ReelMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The star has its own clickable, so tapping it toggles the favourite without starting
        // playback.
        Text(if (isFav) "★" else "☆", Modifier.clickable { onToggleFav(ch) }.padding(8.dp), color = ReelOrange, fontSize = 20.sp)
    }
}

/** ChannelRow para control remoto: resalta la fila que tiene el foco. */
@Composable
internal fun ChannelRowPro(
    ch: LiveChannel, onPlay: (LiveChannel) -> Unit, isFav: Boolean, onToggleFav: (LiveChannel) -> Unit, modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // hasFocus keeps the highlight while the focus is on a child such as the star, not only on the
    // row itself.
    ChannelRow(ch, onPlay, isFav, onToggleFav, modifier.onFocusChanged { focused = it.hasFocus }
        .background(if (focused) ReelCard else Color.Transparent, RoundedCornerShape(10.dp))
        .border(2.dp, if (focused) ReelCyan else Color.Transparent, RoundedCornerShape(10.dp)))
}

/** Fila de grupo: bandera, nombre y número de canales; el grupo abierto va resaltado. */
@Composable
internal fun GroupRowPro(name: String, count: Int, active: Boolean, code: String, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Background marks the open group, and the cyan border marks the focused row. isFocused counts
    // the row's own focus only.
    Row(
        modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }
            .background(if (active) ReelCard else Color.Transparent, RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) ReelCyan else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(LiveCatalog.flag(code), fontSize = 18.sp)
        Text(name, Modifier.weight(1f).padding(horizontal = 10.dp), color = if (active) ReelCyan else ReelText,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The count comes from the caller and can differ from the number of channels actually
        // loaded.
        Text("$count", color = ReelMuted, fontSize = 12.sp)
    }
}

/** Solo el grupo focusGroup lleva el FocusRequester de los grupos. */
internal fun groupFocusModifier(focusGroup: String, groupFocus: FocusRequester, code: String): Modifier =
    if (code == focusGroup) Modifier.focusRequester(groupFocus) else Modifier

@Composable
internal fun PanelHeader(text: String) =
    Text(text, Modifier.padding(horizontal = 8.dp, vertical = 8.dp), color = ReelMuted, fontSize = 12.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

/** Pide el PIN de adultos; PinVerifier (teléfono) o TvPinVerifier (TV) lo comprueban con unlockAdultPin. */
@Composable
private fun AdultPinDialog(api: ReelplayApi, tv: Boolean, onOk: () -> Unit, onDismiss: () -> Unit) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf(false) }
    // checking disables Unlock while a check is running. TvPinVerifier resets it only on failure,
    // together with clearing the PIN and showing the error.
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val verify: suspend (String) -> Boolean = { api.unlockAdultPin(it) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Contenido para adultos") },
        text = {
            Column {
                // Non-digit characters are stripped, and any edit hides the previous error.
                OutlinedTextField(pin.value, { pin.value = it.filter(Char::isDigit); error.value = false },
                    label = { Text("PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                if (error.value) Text("PIN incorrecto", color = ReelDanger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = pin.value.isNotEmpty() && !checking.value, onClick = {
                checking.value = true
                scope.launch(block = if (tv) TvPinVerifier(onOk, verify, pin, error, checking) else PinVerifier(onOk, verify, pin, error, checking))
            }) { Text("Desbloquear") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
