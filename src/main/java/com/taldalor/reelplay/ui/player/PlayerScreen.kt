/*
 * Plays one catalog title's episodes full screen with ExoPlayer and keeps the host window,
 * picture-in-picture state and saved progress in step with playback. Compose state such as
 * currentId, reloadToken, streamUrl and message drives a set of effects: one loads the stream URL
 * and resume point, one listens to player and lifecycle events, and timers save progress, hide the
 * edge indicators, count down to the next episode and watch for a stalled reconnect. Shared flags
 * on PlaybackSession and PipController calls tell the rest of the app whether playback is active
 * and whether PiP may start. The top-level helpers persist and advanceToNext are called from the
 * listeners, from back handling and from the next-episode overlay.
 */
package com.taldalor.reelplay.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.taldalor.reelplay.PipController
import com.taldalor.reelplay.PlaybackSession
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoEpisode
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import com.taldalor.reelplay.data.mediaCloudClient
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelOrange
import com.taldalor.reelplay.ui.theme.ReelText
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closes through onClose in three ways: when the last episode ends, on a second back press, or
 * from the host; the first back press only dismisses the next-episode overlay when it is showing.
 */
@Composable
fun PlayerScreen(
  titleId: String,
  api: ReelplayApi,
  fromStart: Boolean = false,
  onClose: () -> Unit,
) {
  val title = DemoCatalog.byId(titleId)
  val context = LocalContext.current
  val activity = context as? Activity
  val view = LocalView.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val scope = rememberCoroutineScope()
  // Status text doubles as a signal: it is empty while a stream plays, and a value starting with
  // "Reconectando" shows the bottom reconnect notice and arms the 12 s stall check.
  var message by remember { mutableStateOf("Preparando streaming…") }
  // Stays null or blank until the playback call returns a URL; while it is blank, the screen shows
  // the title and message instead of a PlayerView.
  var streamUrl by remember { mutableStateOf<String?>(null) }
  // Zero means a normal load of currentId; each playback error increments it, which re-runs the
  // loading effect so that it resumes from resumeMs instead of asking the api.
  var reloadToken by remember { mutableStateOf(0) }
  var resumeMs by remember { mutableStateOf(0L) }
  // Id of the episode being played; changing it reloads the stream, the next-episode lookup and
  // the near-end watcher.
  var currentId by remember { mutableStateOf(titleId) }
  var showNextOverlay by remember { mutableStateOf(false) }
  // Uses -1 when no countdown is running; 5 down to 1 are the seconds shown on the overlay, and
  // reaching 0 advances to the next episode.
  var nextCountdown by remember { mutableStateOf(-1) }
  // Sorts by season and then by episode number, so S1E10 comes before S2E1 whatever order the
  // catalog lists them in.
  val orderedEpisodes = remember(title.id) {
    title.episodes.sortedWith(compareBy<DemoEpisode> { it.seasonNumber }.thenBy { it.episodeNumber })
  }
  val current = orderedEpisodes.firstOrNull { it.id == currentId }
  // Null when currentId matches no episode or names the last one, which turns end of playback into
  // onClose instead of the overlay.
  val nextEpisode = if (current != null) orderedEpisodes.getOrNull(orderedEpisodes.indexOf(current) + 1) else null
  // The player listener is made once, so it reads the next episode of the current one through this.
  val listenerNextEpisode by rememberUpdatedState(nextEpisode)
  var inPip by remember { mutableStateOf(activity?.isInPictureInPictureMode == true) }
  // Kept so the PiP listener, which is created outside the AndroidView factory, can turn the
  // controller off and on.
  var playerViewRef by remember { mutableStateOf<PlayerView?>(null) }
  val store = remember { SessionStore(context) }
  var videoFill by remember { mutableStateOf(store.videoFill) }
  var controlsVisible by remember { mutableStateOf(true) }
  // Niveles de brillo/volumen 0..1 que se muestran en los bordes mientras se ajustan (null = oculto).
  var brightLevel by remember { mutableStateOf<Float?>(null) }
  var volLevel by remember { mutableStateOf<Float?>(null) }
  // Finds the Activity even through wrapped contexts, so the controller can be obtained; it is
  // null when no Activity is reached, and every later use is null-safe.
  val windowInsets = remember(view) {
    // Sube la cadena de contextos hasta la Activity.
    fun findActivity(ctx: Context?): Activity? =
      when (ctx) {
        is Activity -> ctx
        is ContextWrapper -> findActivity(ctx.baseContext)
        else -> null
      }
    findActivity(view.context)?.window?.let {
      // With this behaviour a swipe from the edge only shows the hidden bars for a moment instead
      // of leaving them visible.
      WindowCompat.getInsetsController(it, view).also {
        c -> c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    }
  }
  // Computed once per Activity, so the PiP button does not query support on every recomposition.
  val pipSupported = remember(activity) { activity != null && PipController.supported(activity) }

  // Hides the bars through the insets controller and also through the deprecated view flags, which
  // older Android versions use.
  val hideSystemUi: () -> Unit = {
    windowInsets?.hide(WindowInsetsCompat.Type.systemBars())
    @Suppress("DEPRECATION")
    view.systemUiVisibility = (
      android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      )
  }

  // Created once for this composition and released only in the onDispose of the player-listener
  // effect, so every effect below shares this single instance.
  val player = remember {
    val okHttp = mediaCloudClient()
    val httpFactory = OkHttpDataSource.Factory(okHttp)
      .setUserAgent("REELPLAY-Android/1.1.3")
    // DefaultDataSource sends http and https URIs to the OkHttp factory and reads local file,
    // asset and content URIs itself.
    val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
    // The retry policy allows at least 3 retries for a failed load before the error reaches
    // onPlayerError.
    val mediaSourceFactory = DefaultMediaSourceFactory(context)
      .setDataSourceFactory(dataSourceFactory)
      .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
    // Buffer de red amplio (30–90 s, hasta 64 MB) priorizando el tiempo sobre el tamaño.
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMs(30_000, 90_000, 2_000, 5_000)
      .setTargetBufferBytes(64 * 1024 * 1024)
      .setPrioritizeTimeOverSizeThresholds(true)
      .build()
    // Si un decodificador falla, probar con el siguiente disponible.
    val renderersFactory = DefaultRenderersFactory(context)
      .setEnableDecoderFallback(true)
    // The buffer needs 2 s of media to start and 5 s to resume after a stall. The 10 s seek
    // increments are what the double-tap seekBack and seekForward jump by.
    ExoPlayer.Builder(context)
      .setLoadControl(loadControl)
      .setRenderersFactory(renderersFactory)
      .setMediaSourceFactory(mediaSourceFactory)
      .setSeekBackIncrementMs(10_000L)
      .setSeekForwardIncrementMs(10_000L)
      .build()
      .apply {
        // Playback starts as soon as prepare finishes, even though the loading effect also calls
        // play.
        playWhenReady = true
        // Subtítulos: preferir español.
        trackSelectionParameters = trackSelectionParameters
          .buildUpon()
          .setPreferredTextLanguage("es")
          .build()
      }
  }

  // Keyed on Unit, so it runs once when the screen enters composition and undoes its window
  // changes only when the screen leaves.
  DisposableEffect(Unit) {
    PlaybackSession.active = true
    PlaybackSession.aspectWidth = 16
    PlaybackSession.aspectHeight = 9
    activity?.let { PipController.publishParams(it, true) }
    val window = activity?.window
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Si las barras del sistema vuelven a aparecer, ocultarlas de nuevo al poco.
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
      if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
        // Each inset pass that reports visible bars schedules another hide 350 ms later; the
        // insets are returned unconsumed so other handlers still see them.
        v.postDelayed({ hideSystemUi() }, 350L)
      }
      insets
    }
    // Hides the bars at once and again 700 ms later, in case the window re-shows them while the
    // screen is still being laid out.
    view.post { hideSystemUi() }
    view.postDelayed({ hideSystemUi() }, 700L)
    // Saves the current cutout mode so onDispose can restore it; it is null below Android P, where
    // the property does not exist.
    val previousCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window?.attributes?.layoutInDisplayCutoutMode else null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
      val attrs = window.attributes
      attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      window.attributes = attrs
    }

    onDispose {
      ViewCompat.setOnApplyWindowInsetsListener(view, null)
      window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      // Swipes set a window brightness override; leaving hands brightness back to the system.
      window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
      // Only restores when a previous mode was captured, which also skips the restore below
      // Android P.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null && previousCutoutMode != null) {
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode = previousCutoutMode
        window.attributes = attrs
      }
      windowInsets?.show(WindowInsetsCompat.Type.systemBars())
      // Publishing false after playback ends keeps the PiP parameters from applying to the next
      // screen.
      activity?.let { PipController.publishParams(it, false) }
    }
  }

  // Only a ComponentActivity can register this listener; under any other context inPip keeps its
  // initial value.
  DisposableEffect(context) {
    val componentActivity = context as? ComponentActivity
    val pipListener = Consumer<PictureInPictureModeChangedInfo> { info ->
      inPip = info.isInPictureInPictureMode
      PlaybackSession.pipRequested = info.isInPictureInPictureMode
      // The controller is hidden in the small PiP window and brought back when the window returns
      // to full size.
      playerViewRef?.useController = !info.isInPictureInPictureMode
      if (info.isInPictureInPictureMode) {
        player.play()
      } else {
        val host = context as? ComponentActivity
        // Al salir de PiP: si la Activity no vuelve a primer plano, la ventana se cerró y se pausa.
        view.postDelayed({
          // 500 ms after leaving PiP, an Activity that is finishing, destroyed or not yet resumed
          // is taken to mean the floating window was closed, so playback pauses.
          if (host == null || host.isFinishing || host.isDestroyed ||
            !host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
          ) {
            PlaybackSession.pipRequested = false
            player.pause()
          }
        }, 500L)
      }
    }
    componentActivity?.addOnPictureInPictureModeChangedListener(pipListener)

    onDispose {
      componentActivity?.removeOnPictureInPictureModeChangedListener(pipListener)
    }
  }

  // Keyed on currentId and reloadToken. A new episode fetches its saved position, while an error
  // reload resumes from the position captured in onPlayerError.
  LaunchedEffect(currentId, reloadToken) {
    try {
      // For example, after an error at 95 000 ms reloadToken becomes 1 and resume is 95 000. On
      // the first load with fromStart it is 0, and otherwise the api value is used.
      val resume = if (reloadToken != 0) resumeMs else {
        val saved =
          if (fromStart && currentId == titleId) {
            0L
          } else {
            withContext(Dispatchers.IO) { api.savedPositionMs(title, currentId) }
          }
        resumeMs = saved
        saved
      }
      streamUrl = withContext(Dispatchers.IO) { api.playback(title, currentId) }
      message = if (streamUrl.isNullOrBlank()) {
        "El archivo aún no está listo en la nube. Cuando el EXE termine de publicar, podrás verlo."
      } else {
        ""
      }
      // Stops here when no URL came back, leaving the "not ready" message on the text panel.
      val url = streamUrl ?: return@LaunchedEffect
      // The player is stopped before it gets the new item, so a reload or a new episode replaces
      // the current media instead of adding to it.
      player.stop()
      player.setMediaItem(MediaItem.fromUri(url))
      player.prepare()
      // A resume of 0 skips the seek, so playback starts at the beginning.
      if (resume > 0L) player.seekTo(resume)
      player.play()
      activity?.let { PipController.publishParams(it, true) }
    } catch (ex: Exception) {
      // Any failure in the api calls or in setting up the player ends up as the status text; the
      // player is left as it was.
      message = ex.message ?: "No se pudo reproducir"
    }
  }

  // The listener and observer read state through delegated properties, so message, currentId and
  // listenerNextEpisode are current when they fire.
  DisposableEffect(player, lifecycleOwner) {
    val listener = object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
          Player.STATE_READY -> if (message.startsWith("Reconectando")) message = ""
          // Reaching the end either opens the next-episode overlay with a 5 s countdown or closes
          // the screen when there is no next episode.
          Player.STATE_ENDED -> if (listenerNextEpisode != null) {
            showNextOverlay = true
            nextCountdown = 5
          } else {
            onClose()
          }
          else -> Unit
        }
      }

      // Saves the position, sets the reconnect notice and increments reloadToken, so the loading
      // effect reloads and seeks back to resumeMs.
      override fun onPlayerError(error: PlaybackException) {
        // Recargar el stream desde la posición actual.
        resumeMs = player.currentPosition
        message = "Reconectando…"
        reloadToken += 1
      }
    }
    player.addListener(listener)

    // Detener la reproducción cuando la app pasa a segundo plano.
    PlaybackSession.onBackgroundStop = { player.pause() }

    val lifecycleObserver = LifecycleEventObserver { _, event ->
      when (event) {
        // Progress is saved first; playback then continues if PiP is already on, was requested, or
        // may still start automatically on Android S and later while a session is active.
        Lifecycle.Event.ON_PAUSE -> {
          persist(player, scope, api, title, currentId)
          val inPip = activityInPip(view)
          val pipMayStillStart =
            PlaybackSession.pipRequested ||
              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PlaybackSession.active)
          if (inPip || pipMayStillStart) {
            // PiP o auto-PiP activo (no pausar el audio).
            if (!player.isPlaying) player.play()
          } else {
            // Salimos sin PiP ni auto-PiP: pausar.
            player.pause()
          }
        }
        // Stopping always pauses and clears the PiP request, even if a pause had kept playing for
        // PiP.
        Lifecycle.Event.ON_STOP -> {
          PlaybackSession.pipRequested = false
          player.pause()
        }
        Lifecycle.Event.ON_RESUME -> {
          PlaybackSession.pipRequested = activityInPip(view)
          // Resumes only a prepared player; in the idle state, before any media is set, there is
          // nothing to play.
          if (!player.isPlaying && player.playbackState != Player.STATE_IDLE) player.play()
        }
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Keep-screen-on is set only when the view's context is itself an Activity.
    val window = (view.context as? Activity)?.window
    window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    onDispose {
      PlaybackSession.onBackgroundStop = null
      player.removeListener(listener)
      lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
      window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // The position is saved before release, because the player cannot report it afterwards.
      persist(player, scope, api, title, currentId)
      player.release()
    }
  }

  // Saves progress every 15 s, first 15 s after a URL arrives; a new streamUrl cancels and
  // restarts the loop.
  LaunchedEffect(streamUrl) {
    if (streamUrl.isNullOrBlank()) return@LaunchedEffect
    delay(15_000)
    while (true) {
      persist(player, scope, api, title, currentId)
      delay(15_000)
    }
  }

  // Each new brightness level restarts this effect, so the edge bar hides 1.6 s after the last
  // change.
  LaunchedEffect(brightLevel) {
    if (brightLevel != null) {
      delay(1_600)
      brightLevel = null
    }
  }
  LaunchedEffect(volLevel) {
    if (volLevel != null) {
      delay(1_600)
      volLevel = null
    }
  }

  // Each write to nextCountdown restarts this effect, so each run in effect waits one second and
  // lowers the count by one before it is cancelled. The run that starts at 0 skips the loop,
  // resets the count to -1 and advances.
  LaunchedEffect(nextCountdown) {
    if (nextCountdown < 0) return@LaunchedEffect
    for (t in nextCountdown downTo 1) {
      delay(1_000)
      nextCountdown = t - 1
    }
    if (nextCountdown == 0) {
      nextCountdown = -1
      advanceToNext(nextEpisode, player, scope, api, title, currentId, { currentId = it }, { resumeMs = it }, { reloadToken = it }, { showNextOverlay = it })
    }
  }

  // Polls once a second and shows the overlay, without a countdown, once 40 s or less remain; for
  // example, with duration 1 500 000 and position 1 461 000, 39 000 ms remain.
  LaunchedEffect(currentId, streamUrl, nextEpisode?.id) {
    nextCountdown = -1
    showNextOverlay = false
    if (streamUrl.isNullOrBlank() || nextEpisode == null) return@LaunchedEffect
    while (true) {
      val dur = player.duration
      val pos = player.currentPosition
      if (player.playbackState == Player.STATE_ENDED) break
      if (dur > 0 && pos > 0 && dur - pos <= 40_000L) {
        showNextOverlay = true
        break
      }
      delay(1_000)
    }
  }

  // Si tras 12 s sigue reconectando y el reproductor tiene un error, avisar que se cortó el video.
  LaunchedEffect(reloadToken, message) {
    // Runs again whenever the message or token changes; after 12 s it replaces the notice only if
    // the player still holds an error.
    if (reloadToken > 0 && message.startsWith("Reconectando")) {
      delay(12_000)
      if (message.startsWith("Reconectando") && player.playerError != null) {
        message = "Se cortó el video. Cierra y vuelve a reproducir."
      }
    }
  }

  // A back press with the overlay showing only cancels the countdown; otherwise it saves progress,
  // clears the active flag and PiP parameters, and closes.
  BackHandler {
    if (showNextOverlay) {
      nextCountdown = -1
      showNextOverlay = false
      return@BackHandler
    }
    persist(player, scope, api, title, currentId)
    PlaybackSession.active = false
    activity?.let { PipController.publishParams(it, false) }
    onClose()
  }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    if (!streamUrl.isNullOrBlank()) {
      AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
          PlayerView(ctx).apply {
            // En PiP no se muestran los controles.
            useController = !inPip
            // The controller auto-hides after 5 s; hiding it also re-hides the system bars through
            // the visibility listener below.
            controllerShowTimeoutMs = 5000
            controllerAutoShow = true
            setShowFastForwardButton(true)
            setShowRewindButton(true)
            setShowNextButton(false)
            setShowPreviousButton(false)
            setShowSubtitleButton(true)
            // The buffering spinner shows only when playback is meant to be running, not while
            // paused.
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            keepScreenOn = true
            isFocusable = true
            isFocusableInTouchMode = true
            setShutterBackgroundColor(android.graphics.Color.BLACK)
            // Gestos: doble toque a los lados → ±10 s, al centro → play/pausa;
            // deslizar en vertical → brillo (izquierda) y volumen (derecha).
            val gestureDetector = GestureDetector(
              ctx,
              object : GestureDetector.SimpleOnGestureListener() {
                // Ignored in PiP. On a view 1080 px wide, taps left of x 360 seek back 10 s, taps
                // right of x 720 seek forward, and the middle third toggles play and pause.
                override fun onDoubleTap(e: MotionEvent): Boolean {
                  if (inPip) return false
                  when {
                    e.x < width / 3f -> player.seekBack()
                    e.x > width * 2f / 3f -> player.seekForward()
                    else -> if (player.isPlaying) player.pause() else player.play()
                  }
                  return true
                }

                // The swipe side is decided by where the gesture started (e1), so a swipe that
                // drifts across the middle keeps adjusting the same setting.
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                  if (inPip || e1 == null || height == 0) return false
                  // distanceY is the movement since the previous scroll event and is positive when
                  // the finger moves up; 60 px on a 1200 px view adds 0.05.
                  val delta = distanceY / height
                  if (e1.x < width / 2f) {
                    val window = (context as? Activity)?.window ?: return false
                    val attrs = window.attributes
                    // A negative screenBrightness means no override is set, so the swipe starts
                    // from 0.5; for example, 0.5 plus 0.05 gives 0.55.
                    val base = if (attrs.screenBrightness < 0f) 0.5f else attrs.screenBrightness
                    // The lower bound of 0.01 keeps a full swipe down from setting brightness to
                    // 0.
                    val level = (base + delta).coerceIn(0.01f, 1f)
                    attrs.screenBrightness = level
                    window.attributes = attrs
                    brightLevel = level
                  } else {
                    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    if (max <= 0) return false
                    // While the bar is visible it builds on the unrounded volLevel, so small
                    // swipes are not lost to integer steps; with max 15 and level 0.55 the stream
                    // is set to 8.
                    val base = volLevel ?: (audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max)
                    val level = (base + delta).coerceIn(0f, 1f)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level * max).roundToInt(), 0)
                    volLevel = level
                  }
                  return true
                }
              },
            )
            // Only finger touches reach the gesture detector, so a mouse or stylus gets just the
            // controller's default handling.
            setOnTouchListener { _, event ->
              if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) gestureDetector.onTouchEvent(event)
              false // dejar que el controlador reciba los toques en sus botones
            }
            // ZOOM fills the view and crops the overflow, while FIT letterboxes the whole frame;
            // the update block re-applies this on each toggle.
            resizeMode =
              if (videoFill) {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
              } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
              }
            // Tracks controller visibility so the top-right buttons appear with the controller and
            // the bars are hidden again when it goes away.
            setControllerVisibilityListener(
              PlayerView.ControllerVisibilityListener { visibility ->
                controlsVisible = visibility == View.VISIBLE
                if (!controlsVisible) hideSystemUi()
              },
            )
            this.player = player
            playerViewRef = this
            // Focus and the first controller show are posted so that they run after the view is
            // attached.
            post {
              requestFocus()
              if (!inPip) showController()
            }
          }
        },
        update = {
          it.player = player
          it.useController = !inPip
          it.resizeMode =
            if (videoFill) {
              AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
              AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
          playerViewRef = it
        },
      )
    } else {
      // Shown while the URL is missing, with the loading, not-ready or error text below the title.
      Column(
        modifier = Modifier.align(Alignment.Center).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(title.name, color = ReelText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(message, color = ReelMuted)
      }
    }
    // Nivel de brillo (borde izquierdo) y de volumen (borde derecho) mientras se ajustan con deslizar.
    brightLevel?.let {
      // Drawn over the player and kept visible only until its 1.6 s hide effect clears the level.
      PlayerEdgeBar(it, "☀", Modifier.align(Alignment.CenterStart).padding(start = 16.dp))
    }
    volLevel?.let {
      PlayerEdgeBar(it, "🔊", Modifier.align(Alignment.CenterEnd).padding(end = 16.dp))
    }
    // The fill and PiP buttons follow the controller's visibility and are never shown in PiP or
    // before a stream is loaded.
    if (!inPip && controlsVisible && !streamUrl.isNullOrBlank()) {
      Row(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .statusBarsPadding()
          .padding(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Each toggle is saved to the store right away, so the next player screen opens with the
        // same fill mode.
        IconButton(
          onClick = {
            videoFill = !videoFill
            store.videoFill = videoFill
          },
          modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(if (videoFill) Color(0xCC5B3FBF) else Color(0x99000000)),
          colors = IconButtonDefaults.iconButtonColors(
            contentColor = Color.White,
          ),
        ) {
          Icon(
            Icons.Default.AspectRatio,
            contentDescription = if (videoFill) "Ajustar imagen" else "Llenar pantalla",
          )
        }
        // Shown only when the PipController support check passed for this Activity.
        if (pipSupported) {
          Spacer(Modifier.width(8.dp))
          IconButton(
            onClick = { activity?.let { PipController.enter(it, true) } },
            modifier = Modifier
              .clip(RoundedCornerShape(24.dp))
              .background(Color(0x99000000)),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            content = { Icon(Icons.Default.PictureInPictureAlt, contentDescription = "Ventana flotante") },
          )
        }
      }
    }
    // The overlay only appears when a next episode exists and PiP is off; tapping it advances at
    // once, without waiting for the countdown.
    if (showNextOverlay && nextEpisode != null && !inPip) {
      Row(
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(end = 24.dp, bottom = 96.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color(0xE6100F14))
          .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
          .clickable(
            onClick = {
              advanceToNext(
                nextEpisode,
                player,
                scope,
                api,
                title,
                currentId,
                { currentId = it },
                { resumeMs = it },
                { reloadToken = it },
                { showNextOverlay = it },
              )
            },
          )
          .focusable()
          .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(Modifier.padding(end = 14.dp), horizontalAlignment = Alignment.Start) {
          // The seconds appear only while the countdown runs; when the overlay is opened by the
          // near-end watcher, nextCountdown is -1 and the plain label is shown.
          Text(
            text = if (nextCountdown > 0) "Siguiente episodio en ${nextCountdown}s" else "Siguiente episodio",
            color = ReelMuted,
            fontSize = 12.sp,
          )
          // For example, season 2, episode 3 reads as "T2E3 · " followed by the episode name.
          Text(
            text = "T${nextEpisode.seasonNumber}E${nextEpisode.episodeNumber} · ${nextEpisode.name}",
            color = ReelText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
        Icon(Icons.Default.PlayArrow, contentDescription = "Reproducir siguiente", tint = ReelOrange)
      }
    }
    // The reconnect notice is kept off the small PiP window.
    if (message.startsWith("Reconectando") && !inPip) {
      Text(
        text = message,
        modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
        color = ReelMuted,
      )
    }
  }
}

// Indicador vertical de BRILLO (izquierda) o VOLUMEN (derecha) mientras se desliza con el dedo.
@Composable
private fun PlayerEdgeBar(level: Float, icon: String, modifier: Modifier = Modifier) {
  Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    Text(icon, fontSize = 15.sp)
    Spacer(Modifier.height(6.dp))
    Box(
      Modifier
        .width(9.dp)
        .height(150.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(Color(0x66000000))
        .border(1.dp, Color(0x40FFFFFF), RoundedCornerShape(5.dp)),
    ) {
      // The fill grows from the bottom and is clamped to the bar's height, while the percentage
      // below uses the raw level; a brightness of 0.01 shows as 1%.
      Box(
        Modifier
          .fillMaxWidth()
          .fillMaxHeight(level.coerceIn(0f, 1f))
          .align(Alignment.BottomStart)
          .background(Brush.verticalGradient(listOf(Color(0xFFB39DDB), Color(0xFF7C4DFF)))),
      )
    }
    Spacer(Modifier.height(6.dp))
    Text("${(level * 100).toInt()}%", color = ReelText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
}

/**
 * Unlike findActivity above, this does not unwrap the context, so a wrapped context counts as not
 * in PiP.
 */
private fun activityInPip(view: View): Boolean {
  val activity = view.context as? Activity ?: return false
  return activity.isInPictureInPictureMode
}

/**
 * Reads the position and duration on the calling thread and saves them on Dispatchers.IO without
 * waiting; the duration is passed on unchanged even when the player does not know it yet.
 */
internal fun persist(
  player: ExoPlayer,
  scope: CoroutineScope,
  api: ReelplayApi,
  title: DemoTitle,
  currentId: String,
) {
  val pos = player.currentPosition
  val dur = player.duration
  // Nothing is saved at position 0 or below, so a player that has not started does not overwrite a
  // saved resume point.
  if (pos <= 0L) return
  scope.launch(Dispatchers.IO) { api.saveProgress(title, currentId, pos, dur) }
}

/**
 * Does nothing when there is no next episode; otherwise it saves the current episode's progress
 * before switching.
 */
private fun advanceToNext(
  nextEpisode: DemoEpisode?,
  player: ExoPlayer,
  scope: CoroutineScope,
  api: ReelplayApi,
  title: DemoTitle,
  currentId: String,
  setCurrentId: (String) -> Unit,
  setResumeMs: (Long) -> Unit,
  setReloadToken: (Int) -> Unit,
  setShowNextOverlay: (Boolean) -> Unit,
) {
  val target = nextEpisode ?: return
  persist(player, scope, api, title, currentId)
  // Clearing resumeMs and reloadToken makes the loading effect treat the switch as a normal load,
  // which asks the api for the next episode's saved position.
  setResumeMs(0L)
  setReloadToken(0)
  setShowNextOverlay(false)
  // Cambiar currentId dispara la carga del siguiente episodio.
  setCurrentId(target.id)
}
