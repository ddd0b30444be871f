/*
 * Plays a live TV session on a single ExoPlayer and draws its on-screen controls. LivePlayerScreen
 * keeps every piece of UI state in remembered holders and passes them by reference to
 * LivePlayerContent and the key handlers, so a write from any side recomposes the whole screen.
 * The stream loader effect is keyed on the current channel id and retryKey. Loading clears
 * playingOk, which arms a 5 s watchdog: it tries each alternate URL, then hops to the next channel
 * in the folder, then gives up. A player listener sets the loading, success and error flags, and a
 * visible error schedules another retry after 8 s. LivePlayerContent, GuideRow, ChannelInfoBar and
 * EdgeBar only read or write those holders, and the one-line setters at the end assign a single
 * holder's value.
 */
package com.taldalor.reelplay.ui.live

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ProviderEpg
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.mediaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.taldalor.reelplay.ui.layout.isTelevision
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage

/**
 * startId wins over startNum only when it is non-blank and known to the catalog. onReportDead gets
 * a channel id from three places: the folder-hop watchdog, the 8 s retry and the silent-audio
 * monitor. Each of them skips an id it reported just before.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun LivePlayerScreen(
    startNum: Int,
    startId: String = "",
    onClose: () -> Unit,
    onReportDead: (String) -> Unit = {},
    favIds: Set<String> = emptySet(),
    onToggleFav: (LiveChannel) -> Unit = {}
) {
    val context = LocalContext.current
    // The view is used only to keep the screen on while this screen is in composition.
    val view = LocalView.current

    // Ajuste de vídeo guardado: true = ZOOM (rellena la pantalla), false = FIT
    val videoFill = remember { SessionStore(context).videoFill }

    // byId, byNum, countries and playerGroup are all read from this one catalog object.
    val catalog = LiveCatalog

    // canal actual: por ID si viene, si no por número
    val current = remember {
        // takeIf turns a blank id into null, so the lookup falls through to byNum, and an unknown
        // id falls through the same way. If both miss, current starts as null and
        // LivePlayerContent shows the not-found message.
        val ch = (startId.takeIf { it.isNotBlank() }?.let { catalog.byId[it] })
            ?: catalog.byNum(startNum)
        // Every channel change is a write to this holder. The write re-keys the stream loader, the
        // zap fade, the 5 s watchdog, the audio monitor and guideItems.
        mutableStateOf<LiveChannel?>(ch)
    }

    // Starts true. The showInfo effect hides it 6 s after each change to true.
    val showInfo = remember { mutableStateOf(true) }
    // Starts true so the first frame is covered. The zap effect flips it to false after 140 ms,
    // and zapAlpha then animates from 0.92 to 0 over 380 ms.
    val zapFlash = remember { mutableStateOf(true) }
    // Passed as scrimAlpha to LivePlayerContent, which draws the black veil from it.
    val zapAlpha = animateFloatAsState(
        targetValue = if (zapFlash.value) 0.92f else 0f,
        animationSpec = tween(380), label = "zapFade"
    )
    // Two effects are keyed on this flag: one fetches now/next for the guide rows, the other moves
    // the selection to the current channel.
    val guideOpen = remember { mutableStateOf(false) }
    // A non-blank value shows the centered message, hides the tuning spinner and arms the 8 s
    // retry effect. A blank value lets the spinner appear again.
    val errorMsg = remember { mutableStateOf("") }
    // recarga; 0 = URL actual, 1 = primera ALT…
    val retryKey = remember { mutableIntStateOf(0) }
    // spinner de carga
    val showLoading = remember { mutableStateOf(true) }
    // For a playlist this is set to items - 1, and the listener takes one off on each error. A
    // playlist of 4 items therefore survives 3 item failures before showing "Señal no disponible".
    val skipsLeft = remember { mutableStateOf(0) }           // ítems restantes de la lista (multi-stream)
    // Counts automatic folder hops. Manual zaps and any successful playback reset it to 0, and
    // hopping stops at folder size - 1, so each other channel is tried at most once per run.
    val autoSkips = remember { mutableIntStateOf(0) }        // auto-relevos sucesivos
    // El player ya empezó a reproducir ESTE canal (reset en cada cambio/reintento).
    val playingOk = remember { mutableStateOf(false) }
    // Once true, the loader, the watchdog and the 8 s retry stop relaunching. Only zap or picking
    // a channel in the guide sets it back to false.
    val gaveUp = remember { mutableStateOf(false) }
    // Shared by the watchdog and the 8 s retry, so neither reports the same id twice in a row.
    val reportedBad = remember { mutableStateOf("") }        // último id reportado como caído
    // sin pista de audio seleccionada durante ≥ 9 s
    val audioMuted = remember { mutableStateOf(false) }
    // Kept apart from reportedBad, so a silent-audio report goes out even for a channel already
    // reported as down, and the reverse.
    val mutedReported = remember { mutableStateOf("") }
    // Keyed by channel id. Guide fetches merge into it rather than replace it.
    val nowNextState = remember { mutableStateOf<Map<String, ProviderEpg.NowNext>>(emptyMap()) }
    // Favoritos locales
    val favSet = remember { mutableStateOf(favIds) }
    // null hides the toast, while true or false picks the added or removed text. The effect below
    // resets it to null 1.6 s after each change.
    val favFlash = remember { mutableStateOf<Boolean?>(null) }
    var closing = false
    val brightness = remember { mutableStateOf<Float?>(null) }   // nivel mostrado en el overlay; null = oculto
    val volume = remember { mutableStateOf<Float?>(null) }       // nivel mostrado en el overlay; null = oculto
    val clock = remember { mutableStateOf("") }
    // Programa en emisión del canal actual (guía del proveedor)
    val epgTitle = remember(current.value?.id, nowNextState.value) { mutableStateOf(nowNextState.value[current.value?.id]?.nowTitle ?: "") }
    // Attached to the root box and requested once after composition, so D-pad keys reach the
    // handlers.
    val focusRequester = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }

    val flat = remember { catalog.flat.filter { it.alive }.toList() }
    // países con al menos un canal vivo
    val allCountries = remember {
        // Pairs each country with its alive channels and drops countries left empty. It is
        // remembered without keys, so it is computed once per screen.
        catalog.countries.map { it to it.channels.filter { c -> c.alive } }.filter { it.second.isNotEmpty() }
    }
    val guideListState = rememberLazyListState()
    // Indexes guideItems, which mixes country headers and channel rows, so the selection can rest
    // on a header.
    val guideSel = remember { mutableIntStateOf(0) }

    // Guía: la carpeta del reproductor o, si no existe, el país del canal actual (cabecera + canales)
    val guideItems: List<Any> = remember(current.value?.id) {
        // When the catalog's player group matches a country with alive channels, the guide shows
        // only that group, whatever channel is playing.
        val inGroup = allCountries.filter { it.first.code == LiveCatalog.playerGroup }
        val shown = if (inGroup.isEmpty()) {
            // Otherwise the guide shows the countries holding the current channel. If the current
            // channel is in no alive list, the guide is empty.
            allCountries.filter { group -> group.second.any { it.id == current.value?.id } }
        } else {
            inGroup
        }
        // Flattens into one list: a country with channels c1, c2 and c3 becomes [country, c1, c2,
        // c3], so a channel's guide index counts the headers before it.
        shown.flatMap { (country, channels) -> listOf<Any>(country) + channels }
    }

    // UN SOLO reproductor para toda la sesión de directo (no se recrea al hacer zap).
    val player = remember {
        // The OkHttp source is wrapped in DefaultDataSource below, so file, asset and content URIs
        // still resolve alongside HTTP.
        val livePlayHttp = OkHttpDataSource.Factory(mediaCloudClient())
            .setUserAgent("REELPLAY-Android/1.1.3")
        // The arguments to setBufferDurationsMs are min buffer, max buffer, buffer needed to start
        // playback, and buffer needed to resume after a rebuffer. Playback can start after 1.2 s
        // and resume after 3 s. This one player is reused across zaps and released when the screen
        // leaves composition.
        ExoPlayer.Builder(context)
            // Buffer: mín 15 s, máx 60 s
            .setLoadControl(DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 60000, 1200, 3000).build())
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(
                        DefaultDataSource.Factory(context, livePlayHttp))
                    // 2 reintentos ante error de carga
                    .setLoadErrorHandlingPolicy(
                        DefaultLoadErrorHandlingPolicy(2))
            )
            .build()
            .apply { playWhenReady = true }
    }
    // Keyed on Unit, so it runs once. On dispose it drops keep-screen-on, clears any window
    // brightness override the drag gesture may have set, and releases the player, which must not
    // be touched afterwards.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            (context as? Activity)?.window?.let { window ->
                window.attributes = window.attributes.apply {
                    screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
            }
            // Runs after the screen-state restores. The player listener is removed by its own
            // DisposableEffect.
            player.release()
        }
    }

    // Dirección del último zap (+1 / −1)
    val lastZapDir = remember { Ref.IntRef().apply { element = 1 } }
    // A Ref rather than state, so writes from LivePlayerKeyHandler survive recomposition without
    // triggering one.
    val okLong = remember { Ref.BooleanRef() }

    // Canales vivos de la carpeta (país) del canal actual
    fun folderChannels(): List<LiveChannel> {
        // A null current yields an empty list, so zap does nothing.
        val id = current.value?.id ?: return emptyList()
        // Reads LiveCatalog.countries at call time rather than the remembered allCountries. When a
        // channel sits in several countries, the first match wins.
        return LiveCatalog.countries.firstOrNull { country -> country.channels.any { it.id == id } }
            ?.channels?.filter { it.alive } ?: emptyList()
    }

    fun zap(dir: Int) {
        // Stored even when zap returns early, so the watchdog's automatic hop keeps the user's
        // last direction.
        lastZapDir.element = dir
        val channels = folderChannels()
        if (channels.isEmpty()) return
        val idx = channels.indexOfFirst { it.id == current.value?.id }
        // mod keeps the index in range both ways. With 5 channels, idx 0 with dir -1 gives 4, and
        // idx 4 with dir +1 gives 0. A current channel missing from the folder (idx -1) restarts
        // at 0.
        val next = if (idx < 0) 0 else (idx + dir).mod(channels.size)
        // Cleared before the channel changes, so the loader keyed on the new id runs instead of
        // returning early.
        gaveUp.value = false
        // With a one-channel folder, next equals current, the id does not change, and no keyed
        // effect reruns.
        current.value = channels[next]
    }

    fun toggleFav(ch: LiveChannel) {
        // added decides both the set update and the toast text, and onToggleFav is told after the
        // local set changes.
        val added = ch.id !in favSet.value
        favSet.value = if (added) favSet.value + ch.id else favSet.value - ch.id
        favFlash.value = added
        onToggleFav(ch)
    }

    LaunchedEffect(Unit) {
        val ch = current.value ?: return@LaunchedEffect
        // Fetched on IO for the opening channel only, and assigned as the whole map.
        nowNextState.value = withContext(Dispatchers.IO) { ProviderEpg.nowNext(context, listOf(ch)) }
    }
    // Al abrir la guía se completa el Ahora/Siguiente de sus canales
    LaunchedEffect(guideOpen.value) {
        // Also runs when the guide closes; that pass returns at once.
        if (!guideOpen.value) return@LaunchedEffect
        val channels = guideItems.filterIsInstance<LiveChannel>()
        val known = nowNextState.value
        val fetched = withContext(Dispatchers.IO) { ProviderEpg.nowNext(context, channels) }
        // Entries in fetched override existing ones with the same id. Entries for channels outside
        // the guide are kept.
        nowNextState.value = known + fetched
    }
    // Carga el stream al cambiar de canal O al reintentar
    LaunchedEffect(current.value?.id, retryKey.intValue) {
        // With no current channel, nothing is loaded and the spinner keeps its previous state.
        val ch = current.value ?: return@LaunchedEffect
        if (gaveUp.value) return@LaunchedEffect  // tras rendirse, no volver a relanzar
        errorMsg.value = ""
        // Clearing playingOk restarts the 5 s watchdog and stops the audio monitor for the new
        // attempt.
        playingOk.value = false
        showLoading.value = true                 // girar el loader encima del player hasta que arranque
        // Reset so a previous playlist's remaining skips do not carry over to a single stream.
        skipsLeft.value = 0
        val cand = listOf(ch.url) + ch.alt       // 0 = canónica, 1..n = alternativas
        // retryKey picks the candidate: 0 is ch.url, 1 the first alt, and so on. Past the end
        // (retryKey 3 with one alt) getOrElse falls back to ch.url.
        val url = cand.getOrElse(retryKey.intValue) { cand[0] }
        try {
            // Matches ".m3u" followed by '?', '#' or the end of the string, in any case. ".m3u8"
            // HLS therefore takes the direct path, while "list.M3U?x=1" is treated as a playlist.
            if (!url.contains(Regex("""\.m3u(\?|#|$)""", RegexOption.IGNORE_CASE))) {
                // Repeat is turned off so a single stream is not looped once a previous playlist
                // has set REPEAT_MODE_ALL.
                player.repeatMode = Player.REPEAT_MODE_OFF
                player.setMediaItem(
                    MediaItem.Builder()
                        .setUri(url)
                        // Directo: ≈8 s detrás del live-edge (mín 5 s, máx 30 s)
                        .setLiveConfiguration(MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(8_000).setMinOffsetMs(5_000).setMaxOffsetMs(30_000)
                            .build())
                        .build()
                )
                // No explicit play is needed, since playWhenReady was set when the player was
                // built.
                player.prepare()
            } else {
                // lista .m3u: se resuelve en IO y se reproduce en bucle desde un ítem al azar
                val items = withContext(Dispatchers.IO) {
                    // Resolved on IO. The items returned are handed to setMediaItems as they are.
                    LiveCatalog.resolvePlaylist(url)
                }
                if (items.isEmpty()) {
                    // An empty playlist shows the message, which arms the 8 s retry.
                    errorMsg.value = "Señal no disponible"
                } else {
                    skipsLeft.value = items.size - 1
                    // Starts at a random index in 0 until size, at position 0. Under
                    // REPEAT_MODE_ALL the listener's seekToNextMediaItem wraps from the last item
                    // back to the first.
                    player.setMediaItems(items, Random.nextInt(items.size), 0L)
                    player.repeatMode = Player.REPEAT_MODE_ALL
                    player.prepare()
                    player.play()
                }
            }
        } catch (e: Exception) {
            // Any exception while building, resolving or preparing ends here. The message then
            // arms the 8 s retry.
            errorMsg.value = "No se pudo abrir la señal"
        }
        // Each load attempt shows the info bar, which restarts its 6 s timer only if it was
        // hidden.
        showInfo.value = true
    }
    LaunchedEffect(brightness.value) {
        // Keyed on the value, so each new level restarts the 1.6 s delay, and the bar hides 1.6 s
        // after the last change.
        if (brightness.value != null) { delay(1600); brightness.value = null }
    }
    LaunchedEffect(volume.value) {
        if (volume.value != null) { delay(1600); volume.value = null }
    }
    // Reloj del OSD: se actualiza cada 15 s
    LaunchedEffect(Unit) {
        // Formats hours and minutes in the default locale. The loop runs until the screen leaves
        // composition.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        while (true) {
            clock.value = format.format(Date())
            delay(15000)
        }
    }
    LaunchedEffect(favFlash.value) {
        // As with the edge bars, a new value restarts the delay before the toast clears.
        if (favFlash.value != null) { delay(1600); favFlash.value = null }
    }
    LaunchedEffect(showInfo.value) {
        // Setting true while already true does not change the value, so the timer is not
        // restarted.
        if (showInfo.value) { delay(6000); showInfo.value = false }
    }
    // Fundido breve a negro en cada cambio de canal
    LaunchedEffect(current.value?.id) {
        // Also runs on first composition, covering the first frame before any video appears.
        zapFlash.value = true
        delay(140)
        zapFlash.value = false
    }
    // Al abrir la guía: selecciona y muestra el canal actual
    LaunchedEffect(guideOpen.value) {
        if (guideOpen.value) {
            // Only channel rows match, so the index counts headers. If the current channel is not
            // in the guide, the selection stays where it was.
            val idx = guideItems.indexOfFirst { it is LiveChannel && it.id == current.value?.id }
            if (idx >= 0) {
                guideSel.intValue = idx
                // Jumps without animation. The effect below then also fires for the new index.
                guideListState.scrollToItem(idx)
            }
        }
    }
    LaunchedEffect(guideSel.intValue, guideOpen.value) {
        // Runs whenever the selection moves while the guide is open, keeping the selected row in
        // view.
        if (guideOpen.value) guideListState.animateScrollToItem(guideSel.intValue)
    }
    // Estado del reproductor → loader / OK / error; ante error pasa al siguiente ítem de la lista si queda
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner shows only while buffering. IDLE, READY and ENDED all hide it.
                showLoading.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    // READY is the only success signal. It stops the watchdog and resets autoSkips
                    // through the watchdog's effect.
                    playingOk.value = true
                    errorMsg.value = ""
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                playingOk.value = false
                // For a playlist of 3 items, skipsLeft starts at 2, so the third error shows the
                // message. prepare is called again because an error leaves the player idle.
                if (skipsLeft.value > 0) {
                    skipsLeft.value = skipsLeft.value - 1
                    player.seekToNextMediaItem()
                    player.prepare()
                } else {
                    // Single streams and exhausted playlists end here. The message arms the 8 s
                    // retry.
                    showLoading.value = false
                    errorMsg.value = "Señal no disponible"
                }
            }
        }
        player.addListener(listener)
        // Keyed on the remembered player, which never changes, so this listener is added once.
        onDispose { player.removeListener(listener) }
    }
    // Sin reproducción a los 5 s: prueba las ALT y después salta al siguiente canal de la carpeta
    LaunchedEffect(current.value?.id, playingOk.value, retryKey.intValue) {
        // Success resets autoSkips, so a later failure gets a full folder tour again.
        if (playingOk.value) {
            autoSkips.intValue = 0
            return@LaunchedEffect
        }
        // playingOk is a key, so a brief READY followed by an error restarts this 5 s countdown.
        delay(5000)
        // gaveUp is not a key, so it is rechecked after the delay.
        if (playingOk.value || gaveUp.value) return@LaunchedEffect
        val ch = current.value ?: return@LaunchedEffect
        // Walks the alternates: with 2 alts, retryKey goes 0, 1, 2 at 5 s intervals before any
        // folder hop. Each bump re-keys both this effect and the loader.
        if (retryKey.intValue < ch.alt.size) {
            errorMsg.value = "Señal caída — probando respaldo"
            retryKey.intValue += 1
            return@LaunchedEffect
        }
        val folder = folderChannels()
        // Gives up on an empty folder or once autoSkips reaches size - 1. A folder of 4 allows 3
        // hops.
        if (folder.isEmpty() || autoSkips.intValue >= folder.size - 1) {
            gaveUp.value = true
            errorMsg.value = "Sin señal en esta carpeta — intenta más tarde"
        } else {
            errorMsg.value = "Señal caída — pasando al siguiente"
            // Reset before zap, so the next channel starts at its canonical URL. Unlike the manual
            // keys, the hop leaves autoSkips to grow.
            retryKey.intValue = 0
            zap(lastZapDir.element)
            autoSkips.intValue += 1
            if (ch.id.isNotBlank() && reportedBad.value != ch.id) {
                reportedBad.value = ch.id
                // Reports ch, the channel captured before the zap, not the one just selected.
                withContext(Dispatchers.IO) { onReportDead(ch.id) }
            }
        }
    }
    // Con error visible: reintenta a los 8 s; desde el 3er reintento lo reporta una vez
    LaunchedEffect(errorMsg.value) {
        // Keyed on the text, so nothing is scheduled while the message is blank. An unchanged
        // message does not restart the timer.
        if (errorMsg.value.isBlank() || gaveUp.value) return@LaunchedEffect
        delay(8000)
        // Reloads the next candidate. From 0 to 1 picks the first alt, and past the alt list
        // getOrElse returns ch.url.
        retryKey.intValue += 1
        val id = current.value?.id ?: ""
        // retryKey also counts the watchdog's alt attempts, so both paths share this threshold of
        // 3.
        if (retryKey.intValue >= 3 && id.isNotBlank() && reportedBad.value != id) {
            reportedBad.value = id
            withContext(Dispatchers.IO) { onReportDead(id) }
        }
    }
    // Vigilancia del audio cada 3 s mientras reproduce
    LaunchedEffect(current.value?.id, playingOk.value) {
        // Cleared on every channel or playback change, before deciding whether to monitor.
        audioMuted.value = false
        if (!playingOk.value) return@LaunchedEffect
        var silentSecs = 0
        while (true) {
            delay(3000)
            if (!playingOk.value) return@LaunchedEffect
            // Only a selected audio track group counts as audio, so a stream with no audio track
            // at all reads as silent.
            val hasAudio = player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            if (hasAudio) {
                audioMuted.value = false
                silentSecs = 0
            } else {
                silentSecs += 3
                // Three silent checks in a row (3 + 3 + 3 = 9 s) flag it once. Any check with
                // audio clears the flag and the count.
                if (silentSecs >= 9 && !audioMuted.value) {
                    audioMuted.value = true
                    val id = current.value?.id ?: ""
                    // Reports a given id once in a row, independent of reportedBad.
                    if (id.isNotBlank() && mutedReported.value != id) {
                        mutedReported.value = id
                        withContext(Dispatchers.IO) { onReportDead(id) }
                    }
                }
            }
        }
    }
    // Focusable root with a black background. Its maxWidth and maxHeight drive the layout choices
    // in LivePlayerContent.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            // D-pad / mando: LivePlayerKeyHandler first; what it leaves (Menu, Escape…) goes to onKeyEvent.
            .onPreviewKeyEvent(LivePlayerKeyHandler(okLong, guideItems, onClose, current, onToggleFav, favSet, favFlash,
                guideOpen, guideSel, showInfo, lastZapDir, autoSkips, gaveUp))
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown events reach this point. Every branch but else consumes the event.
                when (event.key) {
                    // Closes one layer per press, in order: guide, then info bar, then the screen.
                    Key.Back, Key.Escape -> {
                        when {
                            guideOpen.value -> guideOpen.value = false
                            showInfo.value -> showInfo.value = false
                            !closing -> {
                                // Set before onClose, so a repeated Back inside the same handler
                                // does not call it twice.
                                closing = true
                                onClose()
                            }
                        }
                        true
                    }
                    // Outside the guide, Up zaps +1 within the folder and resets autoSkips for a
                    // fresh hop budget. Inside the guide, it moves the selection but not below 0.
                    Key.DirectionUp, Key.ChannelUp -> {
                        if (guideOpen.value) {
                            if (guideSel.intValue > 0) guideSel.intValue -= 1
                        } else {
                            autoSkips.intValue = 0
                            zap(1)
                        }
                        true
                    }
                    // Mirrors Up: zaps -1, or moves the selection but not past lastIndex.
                    Key.DirectionDown, Key.ChannelDown -> {
                        if (guideOpen.value) {
                            if (guideSel.intValue < guideItems.lastIndex) guideSel.intValue += 1
                        } else {
                            autoSkips.intValue = 0
                            zap(-1)
                        }
                        true
                    }
                    // Opens or closes the guide. The guide effects then select the current channel
                    // or skip their work.
                    Key.DirectionLeft -> {
                        guideOpen.value = !guideOpen.value
                        true
                    }
                    // A header row in the open guide falls through to showing the info bar, as
                    // does any press with the guide closed.
                    Key.DirectionCenter, Key.Enter -> {
                        val item = guideItems.getOrNull(guideSel.intValue)
                        if (guideOpen.value && item is LiveChannel) {
                            // Cleared so the loader runs for the picked channel even after giving
                            // up.
                            gaveUp.value = false
                            current.value = item
                            guideOpen.value = false
                        } else {
                            showInfo.value = true
                        }
                        true
                    }
                    Key.Menu -> {
                        // Does nothing while no channel is loaded.
                        current.value?.let { ch -> toggleFav(ch) }
                        true
                    }
                    else -> false
                }
            }
    ) {
        // channelList keeps only LiveChannel rows for the guide count, while channels keeps the
        // mixed list, so indices match selectedIndex.
        LivePlayerContent(
            context = context, player = player, fillScreen = videoFill, scrimAlpha = zapAlpha,
            loading = showLoading, noAudio = audioMuted, statusMessage = errorMsg, epgTitle = epgTitle,
            nowNext = nowNextState, currentChannel = current, showGuide = guideOpen, showOverlay = showInfo,
            favoriteIds = favSet, onToggleFavorite = { favFlash.value = it.id !in favSet.value; onToggleFav(it) },
            channels = guideItems, channelList = guideItems.filterIsInstance<LiveChannel>(), listState = guideListState,
            selectedIndex = guideSel, brightness = brightness, volume = volume, favoriteChange = favFlash,
        )
    }

    // Runs after the first composition, once the box holding focusRequester exists.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

// The body of LivePlayerScreen's BoxWithConstraints content: the video surface, loading and status
// overlays, the channel info bar, the guide and the edge bars.
@Composable
fun BoxWithConstraintsScope.LivePlayerContent(
    context: Context,
    player: ExoPlayer,
    fillScreen: Boolean,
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
    channels: List<Any>,
    channelList: List<LiveChannel>,
    listState: LazyListState,
    selectedIndex: MutableIntState,
    brightness: MutableState<Float?>,
    volume: MutableState<Float?>,
    favoriteChange: MutableState<Boolean?>,
) {
    // On TV, the touch gesture layer and the favourite button are left out.
    val isTv = isTelevision(context)
    // Picks the top-left number-and-name layout over the stacked one.
    val isWide = maxWidth > maxHeight

    // Panel de guía proporcional al ancho real (≈38%, acotado).
    val guideWidth = (maxWidth * 0.38f).coerceIn(220.dp, 340.dp)
    // guideWidth at 800 dp wide is 304 dp, and at 400 dp wide it is 152 dp, raised to 220. The
    // height is 88% capped at 460 dp, so 400 dp tall gives 352 dp.
    val guideHeight = (maxHeight * 0.88f).coerceAtMost(460.dp)
    // 45% of the height, clamped: 300 dp tall gives 135 dp, and 600 dp tall gives 160 dp.
    val sideBarHeight = (maxHeight * 0.45f).coerceIn(110.dp, 160.dp)
    val channelNumSize = if (isWide) 26.sp else 34.sp

    // The factory runs only when this view first enters composition, so later changes to player or
    // fillScreen do not rebuild the view. Children declared after this one in the Box are drawn
    // on top of the video.
    AndroidView(
        factory = { ctx -> createPlayerView(player, fillScreen, ctx) },
        modifier = Modifier.fillMaxSize(),
    )

    // Velo oscuro sobre el video con la opacidad de scrimAlpha.
    if (scrimAlphaValue(scrimAlpha) > 0.01f) {
        // Drawn only above 0.01, so no transparent layer stays after the fade ends.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlphaValue(scrimAlpha))))
    }
    // The spinner yields to any status message, so an error is never hidden behind it.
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
        // Both detectors are keyed on Unit and keep the values from first composition. This holds
        // because the player and holders are remembered and never replaced.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectPlayerTaps(player, showGuide, showOverlay) }
                .pointerInput(Unit) { detectBrightnessVolumeDrag(context, player, brightness, volume) },
        )
    }

    val channel = selectedChannel(currentChannel)
    // The info bar and its headers show only while a channel exists and the overlay is visible.
    if (channel != null && isOverlayShown(showOverlay)) {
        ChannelInfoBar(
            channel = channel,
            modifier = Modifier.align(Alignment.BottomStart),
            nowNext = nowNextMap(nowNext)[channel.id],
        )

        // The wide layout puts the number and name top-left and the programme title top-right,
        // leaving the bottom strip to the info bar.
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
                // Shows an empty line when no programme title is known.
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

    // Shown regardless of the info overlay, for as long as the audio monitor keeps the flag set.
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
        // Anchored to the end edge, with width and height taken from the values computed above.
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
                // Counts only channel rows, not headers.
                Text("${channelList.size} canales", color = ReelMuted, fontSize = 11.sp)
            }
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // Receives the mixed list, so row positions match selectedIndex and the scroll
                // targets.
                buildChannelList(
                    channels,
                    currentChannel,
                    selectedIndex,
                    nowNext,
                    showGuide,
                    showOverlay,
                )
            }
        }
    }

    // Botones de acción: guía + agregar/quitar favorito, abajo a la derecha.
    // Se ocultan mientras la guía está abierta.
    if (isOverlayShown(showOverlay) && !isGuideShown(showGuide)) {
        // The favourite button is shown only on touch devices.
        if (!isTv) {
            // Favorito: solo en móvil. +=agregar / ✓=favorito.
            if (channel != null) {
                // Re-read on each recomposition, so the mark follows the holder right after a
                // toggle.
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
        // The guide button shows on every device while the overlay is visible and the guide is
        // closed.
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
    // Stays on screen while favoriteChange is non-null, which is 1.6 s after each toggle.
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
        EdgeBar(level = level, icon = "🔆", modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp), trackH = sideBarHeight)
    }
    // Mirrors the brightness bar on the opposite edge, with the same height.
    volumeValue(volume)?.let { level ->
        EdgeBar(level = level, icon = "🔊", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp), trackH = sideBarHeight)
    }

    // Drawn after the overlays above, so it sits on top of them in the center.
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

    // Reached only when neither startId nor startNum matched a channel.
    if (channel == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Canal no encontrado", color = ReelMuted)
        }
    }
}

// ── Guide row ───────────────────────────────────────────────────────────────

@Composable
internal fun GuideRow(
    ch: LiveChannel, current: Boolean, selected: Boolean,
    prog: ProviderEpg.NowNext? = null, onSelect: () -> Unit,
) {
    // Focus and D-pad selection highlight the same way, so a row chosen through selectedIndex
    // shows as highlighted without holding focus.
    var focused by remember { mutableStateOf(false) }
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
        // The number is full-strength only on the playing channel's row.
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
            // With no logo, the name's first two letters are shown in upper case; "noticias"
            // becomes "NO".
            if (ch.logo != null) {
                AsyncImage(
                    model = ch.logo, contentDescription = ch.name,
                    modifier = Modifier.fillMaxSize().padding(2.dp)
                )
            } else {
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
            // Prefers the current title. Only when it is blank does the row show the next one, for
            // example "Sigue: Noticias · 21:00", and the range is left out when blank.
            val sub = if (prog != null) buildString {
                when {
                    prog.nowTitle.isNotBlank() -> append(prog.nowTitle)
                    prog.nextTitle.isNotBlank() ->
                        append("Sigue: ${prog.nextTitle}${if (prog.nextRange.isNotBlank()) " · ${prog.nextRange}" else ""}")
                }
            } else ""
            // With a blank subtitle the second line is left out and the row gets shorter.
            if (sub.isNotBlank()) Text(
                text = sub,
                color = Color(if (focused || selected) 0xFFB3F5F7 else 0x99FFFFFF),
                fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The dot marks the channel now playing, independent of the selection.
        if (current) Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(Color(0xFF3DDC84))
        )
    }
}

// ChannelInfoBar draws a live channel's logo or initials, its name, a live badge,
// its number and category, and the current and next programme titles when they
// are present.
@Composable
private fun ChannelInfoBar(channel: LiveChannel, modifier: Modifier = Modifier, nowNext: ProviderEpg.NowNext? = null) {
    // The gradient runs from transparent to near-black so the text stays readable over bright
    // video.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF2000000))))
            .padding(horizontal = 26.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .width(132.dp)
                .height(76.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x40FFFFFF))
                .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Same logo fallback as GuideRow, larger.
            if (channel.logo != null) {
                AsyncImage(
                    model = channel.logo, contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                )
            } else {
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
            if (nowNext != null && (nowNext.nowTitle.isNotBlank() || nowNext.nextTitle.isNotBlank())) {
                // This block is reached only when at least one of the two titles is present.
                Spacer(Modifier.height(2.dp))
                if (nowNext.nowTitle.isNotBlank())
                    // The time range is appended only when it is non-blank.
                    Text(nowNext.nowTitle + (if (nowNext.nowRange.isNotBlank()) " · ${nowNext.nowRange}" else ""),
                        color = Color(0xFF3DE2E7), fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (nowNext.nextTitle.isNotBlank())
                    // The next-programme line is dimmer and smaller than the current one.
                    Text("Sigue: " + nowNext.nextTitle + (if (nowNext.nextRange.isNotBlank()) " · ${nowNext.nextRange}" else ""),
                        color = Color(0x80FFFFFF), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// A vertical edge bar that displays a level with its icon and percentage, and small
// helpers that write or read the live player screen's state holders.

@Composable
private fun EdgeBar(level: Float, icon: String, trackH: androidx.compose.ui.unit.Dp = 150.dp, modifier: Modifier = Modifier) {
    // trackH sets only the track height. The icon and percentage add to the total height.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(icon, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .width(9.dp)
                .height(trackH)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0x66000000))
                .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(5.dp))
        ) {
            // Clamped to 0..1 and aligned to the bottom, so the fill grows upward: 0.4 fills the
            // lowest 40% of the track.
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(level.coerceIn(0f, 1f))
                    .align(Alignment.BottomStart)
                    .background(Brush.verticalGradient(listOf(Color(0xFFB39DDB), Color(0xFF7C4DFF))))
            )
        }
        Spacer(Modifier.height(6.dp))
        // Uses the unclamped level and truncates it: 0.456 prints 45%.
        Text("${(level * 100).toInt()}%", color = ReelText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Each one-line helper assigns to its holder's value and nothing else. The write recomposes every
 * reader of that holder.
 */
internal fun setSelectedChannel(state: androidx.compose.runtime.MutableState<com.taldalor.reelplay.data.LiveChannel?>, value: com.taldalor.reelplay.data.LiveChannel) { state.value = value }
internal fun setSubtitle(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
/**
 * Reading through this getter inside a composable subscribes the caller to the animated value.
 */
private fun scrimAlphaValue(state: androidx.compose.runtime.State<Float>): Float = state.value
private fun setText(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setNowNext(state: androidx.compose.runtime.MutableState<Map<String, com.taldalor.reelplay.data.ProviderEpg.NowNext>>, value: Map<String, com.taldalor.reelplay.data.ProviderEpg.NowNext>) { state.value = value }
private fun setLabel(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setTitle(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
/**
 * Given the screen's autoSkips holder, writing 0 restores the watchdog's full hop budget.
 */
internal fun setAutoSkips(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setSecondIntValue(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

/**
 * Replaces the whole set, so readers such as the favourite mark see the new membership on their
 * next recomposition.
 */
internal fun setFavoriteIds(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { state.value = value }
internal fun setFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLevel(state: androidx.compose.runtime.MutableState<Float>, value: Float) { state.value = value }
internal fun setVolume(state: androidx.compose.runtime.MutableState<Float>, value: Float) { state.value = value }
internal fun setPage(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
