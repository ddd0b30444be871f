package com.taldalor.reelplay.ui

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.taldalor.reelplay.BuildConfig
import com.taldalor.reelplay.KioskPinDialog
import com.taldalor.reelplay.R
import com.taldalor.reelplay.data.AppUpdateStatus
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.XtGroup
import com.taldalor.reelplay.data.XtItem
import com.taldalor.reelplay.data.androidId
import com.taldalor.reelplay.kioskAtRoot
import com.taldalor.reelplay.ui.components.ReelplayLogoMark
import com.taldalor.reelplay.ui.detail.DetailScreen
import com.taldalor.reelplay.ui.home.BrowseScreen
import com.taldalor.reelplay.ui.layout.isTelevision
import com.taldalor.reelplay.ui.live.LivePlayerScreen
import com.taldalor.reelplay.ui.login.LoginScreen
import com.taldalor.reelplay.ui.player.PlayerScreen
import com.taldalor.reelplay.ui.profile.ProfileScreen
import com.taldalor.reelplay.ui.profile.TvProfileScreen
import com.taldalor.reelplay.ui.search.SearchScreen
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelSurface
import com.taldalor.reelplay.ui.theme.ReelText
import java.text.Normalizer
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Raíz: intro una vez por arranque, login sin sesión, si no la app; aviso de actualización y PIN del kiosco. */
@Composable
fun ReelplayApp() {
    val context = LocalContext.current
    val store = remember { SessionStore(context) }
    val api = remember { ReelplayApi(store, androidId(context), context.cacheDir) }
    val scope = rememberCoroutineScope()
    val loggedIn = remember { mutableStateOf(store.isLoggedIn) }
    val appUpdate = remember { mutableStateOf<AppUpdateStatus?>(null) }
    val updateProgress = remember { mutableStateOf<Int?>(null) }
    val updateError = remember { mutableStateOf("") }
    val titles = remember { mutableStateOf(DemoCatalog.titles) }
    val continueWatching = remember { mutableStateOf(emptyList<DemoTitle>()) }
    val liveCountries = remember { mutableStateOf(emptyList<LiveCountry>()) }
    val planLabel = remember { mutableStateOf("") }
    val catalogReady = remember { mutableStateOf(false) }
    val heavyTailDone = remember { mutableStateOf(false) }
    val catalogError = remember { mutableStateOf("") }
    val refresh: suspend () -> Unit = {
        refreshHome(api, titles, continueWatching, liveCountries, planLabel, catalogReady, store, heavyTailDone, context, catalogError, loggedIn)
    }
    // Cada vuelta a primer plano: buscar actualización y refrescar el inicio.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                observeApp(context, store, api, appUpdate, loggedIn, titles, continueWatching, liveCountries, planLabel, catalogReady, heavyTailDone, catalogError)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // La intro se ve una vez por arranque del equipo (hora de arranque guardada).
    val bootStamp = remember { System.currentTimeMillis() - SystemClock.elapsedRealtime() }
    val introDone = remember { mutableStateOf(abs(store.introBootStamp - bootStamp) < 10_000) }

    Box(Modifier.fillMaxSize().background(ReelNavy)) {
        // Kiosco: BACK en la pantalla raíz no sale de la app.
        BackHandler(enabled = BuildConfig.KIOSK && (!loggedIn.value || kioskAtRoot)) {}
        when {
            !introDone.value -> IntroVideo { store.introBootStamp = bootStamp; introDone.value = true }
            !loggedIn.value -> LoginScreen(store, api) { loggedIn.value = true; scope.launch { refresh() } }
            else -> LoggedInApp(
                api, store, titles, continueWatching, liveCountries, planLabel.value, catalogReady.value,
                heavyTailDone.value, catalogError.value, refresh,
            ) { store.clear(); loggedIn.value = false }
        }
        val up = appUpdate.value
        if (introDone.value && up != null) {
            AlertDialog(
                onDismissRequest = { if (!up.force && updateProgress.value == null) appUpdate.value = null },
                title = { Text("Nueva versión ${up.latestVersionName}", color = ReelText) },
                text = {
                    Column {
                        Text(up.message, color = ReelText)
                        updateProgress.value?.let { pct ->
                            LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
                            Text("Descargando… $pct%", color = ReelMuted)
                        }
                        if (updateError.value.isNotBlank()) Text(updateError.value, color = ReelDanger)
                    }
                },
                confirmButton = {
                    Button(enabled = updateProgress.value == null, onClick = {
                        updateError.value = ""
                        updateProgress.value = 0
                        scope.launch { installUpdate(context, up, api, up.apkUrl, updateProgress, appUpdate, updateError) }
                    }) { Text("Actualizar") }
                },
                dismissButton = {
                    if (!up.force) TextButton(onClick = { store.skipUpdateVersion(up.latestVersionCode); appUpdate.value = null }) {
                        Text("Omitir esta versión", color = ReelText)
                    }
                },
                containerColor = ReelSurface,
            )
        }
        if (BuildConfig.KIOSK) KioskPinDialog()
    }
}

/** Intro: vídeo en la TV (R.raw.intro_tv); en el teléfono, el logo con el audio (R.raw.intro_audio). */
@Composable
private fun IntroVideo(onDone: () -> Unit) {
    val context = LocalContext.current
    val tv = remember { isTelevision(context) }
    val ended = remember { mutableStateOf(false) }
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            val raw = if (tv) R.raw.intro_tv else R.raw.intro_audio
            setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${context.packageName}/$raw")))
            addListener(if (tv) IntroVideoPlaybackListener(this, ended) else IntroVideoEndedListener(ended))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { IntroVideoDisposableEffect(player) }
    LaunchedEffect(ended.value) { if (ended.value) onDone() }
    // Si el medio no llega a terminar (sin decodificador), la intro se da por vista igualmente.
    LaunchedEffect(Unit) { delay(15_000); ended.value = true }
    if (tv) {
        AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize())
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ReelplayLogoMark(Modifier.size(160.dp)) }
    }
}

/** La app con sesión: NavHost con las rutas de [Dest], Mi lista, me gusta y el aviso de reanudar. */
@Composable
private fun LoggedInApp(
    api: ReelplayApi,
    store: SessionStore,
    titles: MutableState<List<DemoTitle>>,
    continueWatching: MutableState<List<DemoTitle>>,
    liveCountries: MutableState<List<LiveCountry>>,
    planLabel: String,
    catalogReady: Boolean,
    heavyTailDone: Boolean,
    catalogError: String,
    refresh: suspend () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nav = rememberNavController()
    val myList = remember { mutableStateOf(emptyList<DemoTitle>()) }
    val likedIds = remember { mutableStateOf(emptySet<String>()) }
    val xtMovieGroups = remember { mutableStateOf(emptyList<XtGroup>()) }
    val xtSeriesGroups = remember { mutableStateOf(emptyList<XtGroup>()) }
    val estrenos = remember { mutableStateOf(emptyList<XtItem>()) }
    val legalOnly = remember { mutableStateOf(false) }
    val xtMovieItems = remember { mutableStateOf(emptyList<XtItem>()) }
    val xtSeriesItems = remember { mutableStateOf(emptyList<XtItem>()) }
    val liveRecentTick = remember { mutableIntStateOf(0) }
    val seriesTick = remember { mutableIntStateOf(0) }
    val pendingPlay = remember { mutableStateOf<PendingPlay?>(null) }
    // Mi lista y me gusta, cada vez que cambia el catálogo.
    LaunchedEffect(titles.value) {
        runCatching {
            val (ids, liked) = withContext(Dispatchers.IO) { api.loadMyListIds() to api.loadLikedIds() }
            myList.value = DemoCatalog.titles.filter { it.id in ids }
            likedIds.value = liked
        }
    }
    // Plan solo legal (no sintoniza eventos); grupos y estrenos del proveedor.
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) {
                legalOnly.value = api.loadLegalOnly()
                api.loadLoggedInCatalog(xtMovieGroups, xtSeriesGroups, estrenos)
            }
        }
    }
    val route by nav.currentBackStackEntryAsState()
    LaunchedEffect(route) { kioskAtRoot = route?.destination?.route == Dest.Browse }
    val toggle = LoggedInToggleList(myList)
    val toggleListSync: (DemoTitle) -> Unit = { t ->
        val add = myList.value.none { it.id == t.id }
        toggle(t)
        scope.launch(Dispatchers.IO) { api.setMyList(t, add) }
    }
    val toggleLike: (DemoTitle) -> Unit = { t ->
        val like = t.id !in likedIds.value
        likedIds.value = if (like) likedIds.value + t.id else likedIds.value - t.id
        scope.launch(Dispatchers.IO) { api.setReaction(t, like) }
    }
    // Volver nunca saca el inicio (Dest.Browse) de la pila.
    val back: () -> Unit = { if (nav.previousBackStackEntry != null) nav.popBackStack() }

    NavHost(nav, startDestination = Dest.Browse, modifier = Modifier.fillMaxSize()) {
        composable(Dest.Browse) {
            BrowseScreen(
                api, store, titles.value, continueWatching.value, myList.value, liveCountries.value, LiveCatalog.events,
                planLabel, catalogReady, heavyTailDone, catalogError,
                xtMovieGroups.value, xtSeriesGroups.value, estrenos.value, xtMovieItems.value, xtSeriesItems.value,
                liveRecentTick.intValue,
                onOpen = LoggedInOpen(nav),
                onPlay = LoggedInPlay(continueWatching.value, store, pendingPlay, nav),
                onSearch = { open(nav, Dest.Search) },
                onProfile = { open(nav, Dest.Profile) },
                onOpenLive = { num, id -> open(nav, "live-player/$num?chid=${Uri.encode(id)}") },
                onLoadXtGroup = { kind, group -> scope.launch { runCatching { api.loadXtItemsGroup(kind, group, xtSeriesItems, xtMovieItems) } } },
                onLoadLiveGroup = { code ->
                    scope.launch { runCatching { refreshLiveRecentTick(api, code, liveRecentTick) }; liveCountries.value = LiveCatalog.countries }
                },
                onRefresh = refresh,
                onRoute = OpenRouteFunction(nav),
                canTune = !legalOnly.value,
            )
        }
        composable(Dest.Detail, listOf(navArgument("id") { type = NavType.StringType })) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            DetailScreen(
                titleId = id,
                inMyList = myList.value.any { it.id == id },
                liked = id in likedIds.value,
                onBack = back,
                onPlay = LoggedInDetailPlay(continueWatching.value, store, pendingPlay, nav),
                onToggleList = toggleListSync,
                onToggleLike = toggleLike,
                onOpen = LoggedInOpen(nav),
                seriesTick = seriesTick.intValue,
                onIngestSeries = { sid -> scope.launch { loadSeriesEpisodes(api, sid, seriesTick) } },
            )
        }
        composable(
            Dest.Player,
            listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("fromStart") { type = NavType.BoolType; defaultValue = false },
            ),
        ) { entry ->
            PlayerScreen(entry.arguments?.getString("id").orEmpty(), api, entry.arguments?.getBoolean("fromStart") ?: false, back)
        }
        composable(Dest.Search) { SearchScreen(api, titles.value, LoggedInOpen(nav), back) }
        composable(Dest.Profile) {
            if (isTelevision(context)) TvProfileScreen(api, store, back, onLogout, TvProfileRefreshHome(refresh))
            else ProfileScreen(api, store, back, onLogout, ProfileRefreshHome(refresh))
        }
        composable(
            Dest.LivePlayer,
            listOf(
                navArgument("num") { type = NavType.IntType },
                navArgument("chid") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            LivePlayerScreen(
                startNum = entry.arguments?.getInt("num") ?: 0,
                startId = entry.arguments?.getString("chid").orEmpty(),
                onClose = back,
                onReportDead = { api.reportLiveChannel(it) },
                favIds = store.favLiveIds().toSet(),
                onToggleFav = { store.toggleFavLive(it.id) },
            )
        }
    }

    // Título con progreso guardado: continuar o empezar de nuevo.
    pendingPlay.value?.let { p ->
        val go: (Boolean) -> Unit = { fromStart -> pendingPlay.value = null; open(nav, "player/${p.playId}?fromStart=$fromStart") }
        AlertDialog(
            onDismissRequest = { pendingPlay.value = null },
            title = { Text(p.titleName, color = ReelText) },
            text = { Text(p.progressLabel, color = ReelMuted) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    Button(onClick = { go(false) }, content = ComposableSingletons.ReelplayAppKt.continueLabel)
                    TextButton(onClick = { go(true) }, content = ComposableSingletons.ReelplayAppKt.fromStartLabel)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPlay.value = null }, content = ComposableSingletons.ReelplayAppKt.laterLabel)
            },
            containerColor = ReelSurface,
        )
    }
}

/** Catálogo, continuar viendo, plan, grupos en vivo y (una vez) los canales de eventos; luego los eventos del día. */
internal suspend fun refreshHome(
    api: ReelplayApi,
    titles: MutableState<List<DemoTitle>>,
    continueWatching: MutableState<List<DemoTitle>>,
    liveCountries: MutableState<List<LiveCountry>>,
    planLabel: MutableState<String>,
    catalogReady: MutableState<Boolean>,
    store: SessionStore,
    heavyTailDone: MutableState<Boolean>,
    context: Context,
    catalogError: MutableState<String>,
    loggedIn: MutableState<Boolean>,
) {
    try {
        titles.value = withContext(Dispatchers.IO) {
            // loadCatalog reemplaza el catálogo: se vuelven a registrar los títulos del proveedor.
            val registered = DemoCatalog.live
            api.loadCatalog().also { DemoCatalog.register(registered) }
        }
        catalogError.value = ""
    } catch (e: Exception) {
        // Sesión caducada sin forma de renovarla: de vuelta al login.
        if (e.message.orEmpty().contains("expiró")) { store.clear(); loggedIn.value = false; return }
        catalogError.value = e.message ?: "No se pudo cargar el catálogo"
    } finally {
        catalogReady.value = true
    }
    withContext(Dispatchers.IO) {
        runCatching { continueWatching.value = api.loadContinueWatching() }
        runCatching { planLabel.value = api.loadMyPlan().homeLabel }
        runCatching { liveCountries.value = api.loadLiveGroups() }
        if (!heavyTailDone.value) runCatching { api.loadEventFeedGroups(liveCountries.value.map { it.code }); api.loadEventFeedMap() }
        runCatching { LiveCatalog.events = api.loadSportEvents() }
        heavyTailDone.value = true
    }
}

/** Consulta si hay una versión nueva para este cliente; una versión omitida no se ofrece salvo que sea obligatoria. */
internal suspend fun refreshAppUpdate(
    context: Context,
    store: SessionStore,
    api: ReelplayApi,
    appUpdate: MutableState<AppUpdateStatus?>,
) {
    val status = runCatching {
        withContext(Dispatchers.IO) { api.checkAppUpdate(BuildConfig.UPDATE_CLIENTS, BuildConfig.VERSION_CODE) }
    }.getOrNull() ?: return
    appUpdate.value = status.takeIf { it.updateAvailable && (it.force || it.latestVersionCode > store.skippedUpdateVersionCode()) }
}

internal fun open(nav: NavHostController, route: String) {
    nav.navigate(route) { launchSingleTop = true }
}

internal fun loggedInAppOpen(nav: NavHostController, id: String) = open(nav, "detail/$id")

/** Con progreso guardado (continuar viendo o en este equipo) pregunta antes de reproducir. */
internal fun loggedInAppPlay(
    continueWatching: List<DemoTitle>,
    store: SessionStore,
    pendingPlay: MutableState<PendingPlay?>,
    nav: NavHostController,
    id: String,
) {
    val hit = continueWatching.firstOrNull { it.id == id || it.playId == id }
    val playId = hit?.playId?.ifBlank { null } ?: id
    val secs = store.getLocalProgressSeconds(playId)
    val label = hit?.continueLabel ?: "Continuar · ${secs / 60} min".takeIf { secs >= 8 }
    if (label == null) open(nav, "player/$playId")
    else pendingPlay.value = PendingPlay(playId, (hit ?: DemoCatalog.byId(playId)).name, label)
}

internal fun loggedInAppToggleList(myList: MutableState<List<DemoTitle>>, title: DemoTitle) = toggleList(myList, title)

internal fun toggleList(myList: MutableState<List<DemoTitle>>, t: DemoTitle) {
    myList.value = if (myList.value.any { it.id == t.id }) myList.value.filterNot { it.id == t.id } else myList.value + t
}

/** Clave de comparación de títulos: minúsculas, sin acentos, sin "(año)" ni signos, espacios simples. */
internal fun normTitleKey(name: String): String =
    Normalizer.normalize(name.lowercase().replace(Regex("\\(\\d{4}\\)"), " "), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
        .replace(Regex("[^a-z0-9 ]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/** Año del título: el "(2019)" del nombre o, si no lo trae, el campo año. */
internal fun titleYearOf(name: String, year: String): String =
    Regex("\\((\\d{4})\\)").find(name)?.groupValues?.get(1) ?: year.trim()
