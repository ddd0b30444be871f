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
    val view = LocalView.current

    // Ajuste de vídeo guardado: true = ZOOM (rellena la pantalla), false = FIT
    val videoFill = remember { SessionStore(context).videoFill }

    val catalog = LiveCatalog

    // canal actual: por ID si viene, si no por número
    val current = remember {
        // A blank or unknown id falls back to the channel number.
        val ch = (startId.takeIf { it.isNotBlank() }?.let { catalog.byId[it] })
            ?: catalog.byNum(startNum)
        mutableStateOf<LiveChannel?>(ch)
    }

    val showInfo = remember { mutableStateOf(true) }
    val zapFlash = remember { mutableStateOf(true) }
    val zapAlpha by animateFloatAsState(
        targetValue = if (zapFlash.value) 0.92f else 0f,
        animationSpec = tween(380), label = "zapFade"
    )
    val guideOpen = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    // recarga; 0 = URL actual, 1 = primera ALT…
    val retryKey = remember { mutableIntStateOf(0) }
    // spinner de carga
    val showLoading = remember { mutableStateOf(true) }
    val skipsLeft = remember { mutableStateOf(0) }           // ítems restantes de la lista (multi-stream)
    val autoSkips = remember { mutableIntStateOf(0) }        // auto-relevos sucesivos
    // El player ya empezó a reproducir ESTE canal (reset en cada cambio/reintento).
    val playingOk = remember { mutableStateOf(false) }
    val gaveUp = remember { mutableStateOf(false) }
    val reportedBad = remember { mutableStateOf("") }        // último id reportado como caído
    // sin pista de audio seleccionada durante ≥ 9 s
    val audioMuted = remember { mutableStateOf(false) }
    val mutedReported = remember { mutableStateOf("") }
    val nowNextState = remember { mutableStateOf<Map<String, ProviderEpg.NowNext>>(emptyMap()) }
    // Favoritos locales
    val favSet = remember { mutableStateOf(favIds) }
    val favFlash = remember { mutableStateOf<Boolean?>(null) }
    var closing = false
    val brightness = remember { mutableStateOf<Float?>(null) }   // nivel mostrado en el overlay; null = oculto
    val volume = remember { mutableStateOf<Float?>(null) }       // nivel mostrado en el overlay; null = oculto
    val clock = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }

    // Built once. The banner number is the 1-based position here, and channels not in this list
    // show their name only.
    val flat = remember { catalog.flat.filter { it.alive }.toList() }
    // países con al menos un canal vivo
    val allCountries = remember {
        catalog.countries.map { it to it.channels.filter { c -> c.alive } }.filter { it.second.isNotEmpty() }
    }
    val guideListState = rememberLazyListState()
    val guideSel = remember { mutableIntStateOf(0) }

    // Guía: la carpeta del reproductor o, si no existe, el país del canal actual (cabecera + canales)
    val guideItems: List<Any> = remember(current.value?.id) {
        // The player folder takes precedence. Only without it is the guide limited to the current
        // channel's country.
        val inGroup = allCountries.filter { it.first.code == LiveCatalog.playerGroup }
        val shown = if (inGroup.isEmpty()) {
            allCountries.filter { group -> group.second.any { it.id == current.value?.id } }
        } else {
            inGroup
        }
        // Country headers and channels share one list, so guide indexes count the header rows too.
        shown.flatMap { (country, channels) -> listOf<Any>(country) + channels }
    }

    // UN SOLO reproductor para toda la sesión de directo (no se recrea al hacer zap).
    val player = remember {
        val livePlayHttp = OkHttpDataSource.Factory(mediaCloudClient())
            .setUserAgent("REELPLAY-Android/1.1.3")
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
    DisposableEffect(Unit) {
        // Keeps the display on while this screen is shown. Disposal turns it off again.
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            (context as? Activity)?.window?.let { window ->
                window.attributes = window.attributes.apply {
                    // Drags set a window brightness override, so leaving hands brightness back to
                    // the system setting.
                    screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
            }
            // The single session player is released only here, when the screen leaves composition.
            player.release()
        }
    }

    // Dirección del último zap (+1 / −1)
    var lastZapDir = 1

    // Canales vivos de la carpeta (país) del canal actual
    fun folderChannels(): List<LiveChannel> {
        val id = current.value?.id ?: return emptyList()
        return LiveCatalog.countries.firstOrNull { country -> country.channels.any { it.id == id } }
            ?.channels?.filter { it.alive } ?: emptyList()
    }

    fun zap(dir: Int) {
        lastZapDir = dir
        val channels = folderChannels()
        if (channels.isEmpty()) return
        val idx = channels.indexOfFirst { it.id == current.value?.id }
        // mod wraps both ways: idx 0, dir -1, size 5 gives 4. A current channel not in the folder
        // jumps to the first one.
        val next = if (idx < 0) 0 else (idx + dir).mod(channels.size)
        // A manual zap clears the give-up state so the new channel loads.
        gaveUp.value = false
        current.value = channels[next]
    }

    fun toggleFav(ch: LiveChannel) {
        val added = ch.id !in favSet.value
        favSet.value = if (added) favSet.value + ch.id else favSet.value - ch.id
        favFlash.value = added
        onToggleFav(ch)
    }

    LaunchedEffect(Unit) {
        val ch = current.value ?: return@LaunchedEffect
        // The first EPG fetch covers only the starting channel. The guide fills in the rest when
        // opened.
        nowNextState.value = withContext(Dispatchers.IO) { ProviderEpg.nowNext(context, listOf(ch)) }
    }
    // Al abrir la guía se completa el Ahora/Siguiente de sus canales
    LaunchedEffect(guideOpen.value) {
        if (!guideOpen.value) return@LaunchedEffect
        val channels = guideItems.filterIsInstance<LiveChannel>()
        val known = nowNextState.value
        val fetched = withContext(Dispatchers.IO) { ProviderEpg.nowNext(context, channels) }
        // Fresh guide data replaces older entries with the same id.
        nowNextState.value = known + fetched
    }
    // Carga el stream al cambiar de canal O al reintentar
    LaunchedEffect(current.value?.id, retryKey.intValue) {
        val ch = current.value ?: return@LaunchedEffect
        // After giving up, neither a channel change nor a retry reloads anything. Only a manual
        // zap or a guide Enter clear gaveUp.
        if (gaveUp.value) return@LaunchedEffect  // tras rendirse, no volver a relanzar
        errorMsg.value = ""
        playingOk.value = false
        showLoading.value = true                 // girar el loader encima del player hasta que arranque
        skipsLeft.value = 0
        val cand = listOf(ch.url) + ch.alt       // 0 = canónica, 1..n = alternativas
        // retryKey picks the URL: 0 is the canonical one, 1..n the ALTs. Any key past the last ALT
        // falls back to the canonical URL, so later retries keep cycling back to it.
        val url = cand.getOrElse(retryKey.intValue) { cand[0] }
        try {
            // Only names ending in ".m3u", or followed by ? or #, count as a playlist. ".m3u8" has
            // an "8" after it, so HLS takes the direct path.
            if (!url.contains(Regex("""\.m3u(\?|#|$)""", RegexOption.IGNORE_CASE))) {
                // A playlist loaded earlier may have left REPEAT_MODE_ALL on, so a single stream
                // resets it.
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
                player.prepare()
            } else {
                // lista .m3u: se resuelve en IO y se reproduce en bucle desde un ítem al azar
                val items = withContext(Dispatchers.IO) {
                    LiveCatalog.resolvePlaylist(url)
                }
                // An empty playlist shows the error text, which starts the timed retry.
                if (items.isEmpty()) {
                    errorMsg.value = "Señal no disponible"
                } else {
                    // Every item except the starting one gets one chance on error. With 5 items,
                    // up to 4 error skips happen before the error text is shown.
                    skipsLeft.value = items.size - 1
                    // Starts at a random item, from position 0.
                    player.setMediaItems(items, Random.nextInt(items.size), 0L)
                    player.repeatMode = Player.REPEAT_MODE_ALL
                    player.prepare()
                    player.play()
                }
            }
        } catch (e: Exception) {
            errorMsg.value = "No se pudo abrir la señal"
        }
        // Each load attempt shows the banner again, which hides itself after 6 s.
        showInfo.value = true
    }
    LaunchedEffect(brightness.value) {
        // Every new level restarts the wait, so the overlay hides 1.6 s after the last drag step.
        if (brightness.value != null) { delay(1600); brightness.value = null }
    }
    LaunchedEffect(volume.value) {
        if (volume.value != null) { delay(1600); volume.value = null }
    }
    // Reloj del OSD: se actualiza cada 15 s
    LaunchedEffect(Unit) {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        while (true) {
            clock.value = format.format(Date())
            delay(15000)
        }
    }
    LaunchedEffect(favFlash.value) {
        if (favFlash.value != null) { delay(1600); favFlash.value = null }
    }
    LaunchedEffect(showInfo.value) {
        if (showInfo.value) { delay(6000); showInfo.value = false }
    }
    // Fundido breve a negro en cada cambio de canal
    LaunchedEffect(current.value?.id) {
        zapFlash.value = true
        // Cleared after 140 ms, well before the 380 ms tween reaches its target, so the dip turns
        // back partway.
        delay(140)
        zapFlash.value = false
    }
    // Al abrir la guía: selecciona y muestra el canal actual
    LaunchedEffect(guideOpen.value) {
        if (guideOpen.value) {
            val idx = guideItems.indexOfFirst { it is LiveChannel && it.id == current.value?.id }
            if (idx >= 0) {
                guideSel.intValue = idx
                // Jumps without animation to the current channel. The effect below animates later
                // moves.
                guideListState.scrollToItem(idx)
            }
        }
    }
    LaunchedEffect(guideSel.intValue, guideOpen.value) {
        if (guideOpen.value) guideListState.animateScrollToItem(guideSel.intValue)
    }
    // Estado del reproductor → loader / OK / error; ante error pasa al siguiente ítem de la lista si queda
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner shows only while buffering. Ready, idle and ended all hide it.
                showLoading.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    playingOk.value = true
                    errorMsg.value = ""
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                playingOk.value = false
                // Only playlist loads set skipsLeft above 0, so a single-URL error goes straight
                // to the error text.
                if (skipsLeft.value > 0) {
                    skipsLeft.value = skipsLeft.value - 1
                    // With REPEAT_MODE_ALL the next item wraps from the last back to the first.
                    player.seekToNextMediaItem()
                    // After an error the player is idle, so it must be prepared again to load the
                    // new item.
                    player.prepare()
                } else {
                    showLoading.value = false
                    errorMsg.value = "Señal no disponible"
                }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Sin reproducción a los 5 s: prueba las ALT y después salta al siguiente canal de la carpeta
    LaunchedEffect(current.value?.id, playingOk.value, retryKey.intValue) {
        if (playingOk.value) {
            autoSkips.intValue = 0
            return@LaunchedEffect
        }
        delay(5000)
        if (playingOk.value || gaveUp.value) return@LaunchedEffect
        val ch = current.value ?: return@LaunchedEffect
        // retryKey below alt.size means an ALT URL is still untried: with 2 ALTs, keys 0 and 1
        // lead to ALT 1 and ALT 2.
        if (retryKey.intValue < ch.alt.size) {
            errorMsg.value = "Señal caída — probando respaldo"
            retryKey.intValue += 1
            return@LaunchedEffect
        }
        val folder = folderChannels()
        // Gives up once every other channel in the folder has been auto-skipped. A folder of 4
        // stops after 3 skips, and a single-channel folder gives up at once because size - 1 is 0.
        if (folder.isEmpty() || autoSkips.intValue >= folder.size - 1) {
            gaveUp.value = true
            errorMsg.value = "Sin señal en esta carpeta — intenta más tarde"
        } else {
            errorMsg.value = "Señal caída — pasando al siguiente"
            retryKey.intValue = 0
            // Keeps moving in the direction of the user's last zap.
            zap(lastZapDir)
            autoSkips.intValue += 1
            // Reports each channel only once in a row. reportedBad holds just the last id, so a
            // different channel in between lets the same one be reported again.
            if (ch.id.isNotBlank() && reportedBad.value != ch.id) {
                reportedBad.value = ch.id
                withContext(Dispatchers.IO) { onReportDead(ch.id) }
            }
        }
    }
    // Con error visible: reintenta a los 8 s; desde el 3er reintento lo reporta una vez
    LaunchedEffect(errorMsg.value) {
        if (errorMsg.value.isBlank() || gaveUp.value) return@LaunchedEffect
        delay(8000)
        retryKey.intValue += 1
        val id = current.value?.id ?: ""
        // Retries 1 and 2 are silent. From the third on, the channel is reported once.
        if (retryKey.intValue >= 3 && id.isNotBlank() && reportedBad.value != id) {
            reportedBad.value = id
            withContext(Dispatchers.IO) { onReportDead(id) }
        }
    }
    // Vigilancia del audio cada 3 s mientras reproduce
    LaunchedEffect(current.value?.id, playingOk.value) {
        // Keyed on channel and playing state, so a zap or a stall clears the "Sin audio" label and
        // restarts the count.
        audioMuted.value = false
        if (!playingOk.value) return@LaunchedEffect
        var silentSecs = 0
        while (true) {
            delay(3000)
            if (!playingOk.value) return@LaunchedEffect
            // Checks for a selected audio track group, not whether sound is actually heard.
            val hasAudio = player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            if (hasAudio) {
                audioMuted.value = false
                silentSecs = 0
            } else {
                silentSecs += 3
                // 9 s means three polls in a row with no selected audio track. It is flagged and
                // reported once per id.
                if (silentSecs >= 9 && !audioMuted.value) {
                    audioMuted.value = true
                    val id = current.value?.id ?: ""
                    if (id.isNotBlank() && mutedReported.value != id) {
                        mutedReported.value = id
                        withContext(Dispatchers.IO) { onReportDead(id) }
                    }
                }
            }
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    // Back first closes the guide, then the banner, and only then leaves the
                    // screen.
                    Key.Back, Key.Escape -> {
                        when {
                            guideOpen.value -> guideOpen.value = false
                            showInfo.value -> showInfo.value = false
                            !closing -> {
                                closing = true
                                onClose()
                            }
                        }
                        true
                    }
                    Key.DirectionUp, Key.ChannelUp -> {
                        if (guideOpen.value) {
                            if (guideSel.intValue > 0) guideSel.intValue -= 1
                        } else {
                            // A manual zap restarts the auto-skip budget from the chosen channel.
                            autoSkips.intValue = 0
                            zap(1)
                        }
                        true
                    }
                    Key.DirectionDown, Key.ChannelDown -> {
                        if (guideOpen.value) {
                            if (guideSel.intValue < guideItems.lastIndex) guideSel.intValue += 1
                        } else {
                            // A manual zap restarts the auto-skip budget from the chosen channel.
                            autoSkips.intValue = 0
                            zap(-1)
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        guideOpen.value = !guideOpen.value
                        true
                    }
                    Key.DirectionCenter, Key.Enter -> {
                        // Enter on a country header, or with the guide closed, only shows the info
                        // banner.
                        val item = guideItems.getOrNull(guideSel.intValue)
                        if (guideOpen.value && item is LiveChannel) {
                            // A guide pick clears the give-up state so the picked channel loads.
                            gaveUp.value = false
                            current.value = item
                            guideOpen.value = false
                        } else {
                            showInfo.value = true
                        }
                        true
                    }
                    Key.Menu -> {
                        current.value?.let { ch -> toggleFav(ch) }
                        true
                    }
                    else -> false
                }
            }
    ) {
        // In pixels, like the drag offset it is compared with.
        val halfWidth = constraints.maxWidth / 2f
        AndroidView(
            factory = {
                PlayerView(context).also {
                    it.useController = false
                    it.player = player
                    it.resizeMode = if (videoFill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    else AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Arrastre vertical: mitad izquierda = brillo, mitad derecha = volumen
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    var leftSide = false
                    detectVerticalDragGestures(
                        onDragStart = { offset -> leftSide = offset.x < halfWidth },
                        onVerticalDrag = { _, dragAmount ->
                            val step = -dragAmount / size.height
                            if (leftSide) {
                                (context as? Activity)?.window?.let { window ->
                                    val base = brightness.value
                                        ?: window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                                    // Window brightness stays between 1% and 100%.
                                    val level = (base + step).coerceIn(0.01f, 1f)
                                    window.attributes = window.attributes.apply { screenBrightness = level }
                                    brightness.value = level
                                }
                            } else {
                                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                // Guards the division by max.
                                if (max > 0) {
                                    // While the overlay is shown, the fractional level keeps
                                    // adding up between whole stream steps. After it hides (1.6 s)
                                    // the level is read again from the system.
                                    val base = volume.value
                                        ?: (audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max)
                                    val level = (base + step).coerceIn(0f, 1f)
                                    // With max 15 and level 0.5, 7.5 rounds to step 8. Flag 0
                                    // shows no system volume UI.
                                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level * max).roundToInt(), 0)
                                    volume.value = level
                                }
                            }
                        }
                    )
                }
        )
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = zapAlpha }.background(Color.Black))
        // The spinner is hidden while an error text is shown.
        if (showLoading.value && errorMsg.value.isBlank()) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        if (errorMsg.value.isNotBlank()) {
            Text(
                errorMsg.value, color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f)).padding(16.dp)
            )
        }
        val ch = current.value
        if (showInfo.value && ch != null) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f)).padding(24.dp)
            ) {
                Row {
                    val number = flat.indexOfFirst { it.id == ch.id } + 1
                    Text(if (number > 0) "$number  ${ch.name}" else ch.name, color = Color.White, fontSize = 22.sp)
                    Spacer(Modifier.weight(1f))
                    Text(clock.value, color = Color.White, fontSize = 22.sp)
                }
                nowNextState.value[ch.id]?.now?.let { Text("$it", color = Color.LightGray, fontSize = 16.sp) }
            }
        }
        if (audioMuted.value) {
            Text(
                "Sin audio", color = Color.White, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(24.dp)
            )
        }
        brightness.value?.let {
            Text(
                "Brillo ${(it * 100).roundToInt()}%", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.CenterStart).padding(32.dp)
            )
        }
        volume.value?.let {
            Text(
                "Volumen ${(it * 100).roundToInt()}%", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.CenterEnd).padding(32.dp)
            )
        }
        favFlash.value?.let { added ->
            Text(
                if (added) "Añadido a favoritos" else "Quitado de favoritos", color = Color.White, fontSize = 16.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(24.dp)
            )
        }
        if (guideOpen.value) {
            LazyColumn(
                state = guideListState,
                modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().width(maxWidth * 0.38f)
                    .background(Color.Black.copy(alpha = 0.85f))
            ) {
                itemsIndexed(guideItems) { index, item ->
                    when (item) {
                        is LiveCountry -> Text(
                            item.name, color = Color.Gray, fontSize = 14.sp,
                            modifier = Modifier.padding(12.dp)
                        )
                        is LiveChannel -> Row(
                            Modifier.fillMaxWidth()
                                .background(
                                    if (index == guideSel.intValue) Color.White.copy(alpha = 0.2f)
                                    else Color.Transparent
                                )
                                .clickable {
                                    current.value = item
                                    guideOpen.value = false
                                }
                                .padding(12.dp)
                        ) {
                            Text(
                                if (item.id in favSet.value) "★" else "☆", color = Color.White,
                                modifier = Modifier.clickable { toggleFav(item) }
                            )
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(item.name, color = Color.White, fontSize = 16.sp)
                                nowNextState.value[item.id]?.now?.let {
                                    Text("$it", color = Color.LightGray, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Takes focus so key events reach the Box's onKeyEvent.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
