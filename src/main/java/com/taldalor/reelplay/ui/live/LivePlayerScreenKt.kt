package com.taldalor.reelplay.ui.live

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.LiveCountry
import com.taldalor.reelplay.data.ProviderEpg
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

// Reports playback failures of the watched player through the screen state.
private fun PlayerListener(isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>, originalLoadErrorMessage: MutableState<String?>, player: ExoPlayer, detailText: MutableState<String>) = object : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // A stored load-error message takes priority over the generic text.
        val m = originalLoadErrorMessage.value ?: "Couldn't play this channel — source may be offline."
        // Loading is cleared so the error message replaces the loading state.
        isLoading.value = false
        errorMessage.value = m
    }
}

private fun PlayerDisposeHandler(player: ExoPlayer, listener: Player.Listener) = object : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}

private fun onStringSelected(it: String) {
}

private fun DisposeHandler(window: Window?, view: View, insetsController: WindowInsetsControllerCompat?, previousCutoutMode: Int?, player: ExoPlayer) = object : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        player.clearMediaItems()
        // This clears the same window flag that attachWindowEffects adds.
        window?.clearFlags(1024)
        window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        view.systemUiVisibility = 0
        // The insets listener is removed so it no longer hides the bars once the screen is gone.
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        // The cutout mode is restored only on API 28+ when a window exists and a mode was
        // captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null && previousCutoutMode != null) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = previousCutoutMode
            window.attributes = attributes
        }
    }
}

private fun onChannelSelected(it: LiveChannel) {
}

internal fun selectedChannel(state: MutableState<LiveChannel?>): LiveChannel? {
    return state.value
}

internal fun isGuideShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPanelOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isMenuShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuShown(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun isNoAudio(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMuted(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun epgTitleValue(state: MutableState<String>): String {
    return state.value
}

private fun currentPage(state: MutableIntState): Int {
    return state.intValue
}

internal fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun retryCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setRetryCount(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun currentSlot(state: MutableIntState): Int {
    return state.intValue
}

internal fun isOverlayShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOverlayVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSheetOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun searchQuery(state: MutableState<String>): String {
    return state.value
}

private fun isFavoritesOnly(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFavoritesOnly(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun selectedCountryCode(state: MutableState<String>): String {
    return state.value
}

internal fun nowNextMap(state: MutableState<Map<String, ProviderEpg.NowNext>>): Map<String, ProviderEpg.NowNext> {
    return state.value
}

internal fun getSelectedIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

internal fun favoriteChangeValue(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

internal fun volumeValue(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun brightnessValue(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun statusMessageText(state: MutableState<String>): String {
    return state.value
}

private fun selectedIndex(state: MutableIntState): Int {
    return state.intValue
}

// Walks the context wrappers down to the hosting activity.
private fun findActivity(context: Context?): Activity? {
    if (context is Activity) {
        return context
    }
    if (context is ContextWrapper) {
        return findActivity(context.baseContext)
    }
    // Returns null for a null context or for a wrapper chain that never reaches an Activity.
    return null
}

// Keeps the player immersive: hides the system bars and hides them again whenever they reappear.
private fun attachWindowEffects(context: Context, view: View, player: ExoPlayer, scope: DisposableEffectScope) = scope.run {
    // The given context is used when it is an Activity; otherwise the view's context chain is
    // searched.
    val z = context is Activity
    val activity = if (z) {
        context as Activity
    } else {
        null
    } ?: findActivity(view.context)
    val window2 = activity?.window
    val windowInsetsController = window2?.let { WindowCompat.getInsetsController(it, view) }
    windowInsetsController?.systemBarsBehavior = 2
    fun hideSystemBars(compat: WindowInsetsControllerCompat?, view: View) {
        compat?.hide(WindowInsetsCompat.Type.systemBars())
        view.systemUiVisibility = ((((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) or View.SYSTEM_UI_FLAG_FULLSCREEN) or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
    val function: () -> Unit = { hideSystemBars(windowInsetsController, view) }
    window2?.addFlags(1024)
    fun onSystemUiVisibilityChanged(function: () -> Unit, i: Int) {
        // The bars are hidden again only when the hide-navigation flag has been cleared.
        if ((i and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            function()
        }
    }
    window2?.decorView?.setOnSystemUiVisibilityChangeListener { onSystemUiVisibilityChanged(function, it) }
    fun hideAfterInsets(function: () -> Unit) {
        function()
    }
    fun onApplyInsets(function: () -> Unit, v: View, ins: WindowInsetsCompat): WindowInsetsCompat {
        if (ins.isVisible(WindowInsetsCompat.Type.systemBars())) {
            // The hide is posted 350 ms later instead of running inside the insets pass. The
            // insets are returned unconsumed.
            v.postDelayed({ hideAfterInsets(function) }, 350L)
        }
        return ins
    }
    ViewCompat.setOnApplyWindowInsetsListener(view) { view: View, ins: WindowInsetsCompat ->
        onApplyInsets(function, view, ins)
    }
    fun postHide(function: () -> Unit) {
        function()
    }
    // The bars are hidden on the next message-loop pass, and once more 700 ms later.
    view.post { postHide(function) }
    fun delayedHide(function: () -> Unit) {
        function()
    }
    view.postDelayed({ delayedHide(function) }, 700L)
    // The cutout mode is captured before it is overwritten below, so dispose can put it back.
    val drawableWindowCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window2?.attributes?.layoutInDisplayCutoutMode else null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window2 != null) {
        window2.attributes = window2.attributes.also {
            it.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    // The returned handler undoes these window changes and also stops the player and clears its
    // items.
    DisposeHandler(window2, view, windowInsetsController, drawableWindowCutoutMode, player)
}

// Live channels of the folder holding the selected channel: the player group first, then any
// country listing it, else the flat list.
private fun folderChannels(state: MutableState<LiveChannel?>): List<LiveChannel> {
    val selected = selectedChannel(state)
    if (selected == null) {
        // With no selection, every alive channel in the flat list is returned.
        return LiveCatalog.flat.filter { it.alive }
    }
    // A player-group country holding the channel wins over any other country that lists it.
    val countryList: LiveCountry? = LiveCatalog.countries.firstOrNull { country ->
        country.code == LiveCatalog.playerGroup && country.channels.any { it.id == selected.id }
    } ?: LiveCatalog.countries.firstOrNull { country ->
        country.channels.any { it.id == selected.id }
    }
    // Dead channels are dropped, so the result can be empty even when a folder is found.
    return (countryList?.channels ?: LiveCatalog.flat).filter { it.alive }
}

internal fun zap(ref: Ref.IntRef, state: MutableState<LiveChannel?>, state1: MutableIntState, state2: MutableState<Boolean>, element: Int) {
    val selected = selectedChannel(state) ?: return
    val list = folderChannels(state)
    if (list.isEmpty()) {
        return
    }
    // indexOfFirst gives -1 when the selected channel is not in this folder, so a step of 1 lands
    // on index 0 and a step of -1 on index size - 2.
    val i4 = list.indexOfFirst { it.id == selected.id }
    // With size 5 at index 0, a step of -1 gives ((-1 % 5) + 5) % 5 = 4, the last channel.
    val size = list.size
    // Wraps around in both directions.
    val next = list[((i4 + element) % size + size) % size]
    // The slot and sheet are reset before the new channel is set, so the switch starts with both
    // cleared.
    setCurrentSlot(state1, 0)
    setSheetOpen(state2, false)
    // The step direction is kept in ref.element for whoever reads it after the switch.
    ref.element = element
    setSelectedChannel(state, next)
}

private fun attachPlayerListener(player: ExoPlayer, state: MutableState<Boolean>, state1: MutableState<String?>, state2: MutableState<String?>, state3: MutableState<String>, scope: DisposableEffectScope) = scope.run {
    // The listener is added here, and the same instance is handed to the handler so dispose
    // removes exactly it.
    PlayerDisposeHandler(player, PlayerListener(state, state1, state2, player, state3).also(player::addListener))
}

internal fun createPlayerView(player: ExoPlayer, fillScreen: Boolean, ctx: Context): PlayerView = PlayerView(ctx).apply {
    this.player = player
    useController = false
    keepScreenOn = true
    // ZOOM crops the video to fill the view; FIT keeps the whole frame and letterboxes.
    resizeMode = if (fillScreen) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
}

fun LazyListScope.buildChannelList(
    channels: List<Any>,
    selectedChannel: MutableState<LiveChannel?>,
    selectedIndex: MutableIntState,
    nowNext: MutableState<Map<String, ProviderEpg.NowNext>>,
    showGuide: MutableState<Boolean>,
    showOverlay: MutableState<Boolean>
) {
    // Items must be LiveChannel or LiveCountry; any other type fails the cast in the key lambda.
    itemsIndexed(
        items = channels,
        // Country headers get a prefixed key so they never clash with channel ids
        key = { _, item ->
            if (item is LiveChannel) item.id else "gh-${(item as LiveCountry).code}"
        }
    ) { index, _ ->
        // Country header or GuideRow; a row click switches to its channel.
        LivePlayerItemContent(channels, selectedChannel, selectedIndex, nowNext, showGuide, showOverlay)(this, index)
    }
}

/**
 * Notifies the selection callback and toggles the channel's id in the id set.
 */
fun toggleFavorite(onSelect: (LiveChannel) -> Unit, channel: LiveChannel, selectedIds: MutableState<Set<String>>) {
    onSelect(channel)
    // Toggles membership: an id already in the set is removed, otherwise added, so a second click
    // on the same channel drops it while onSelect still fires each time.
    setSelectedIds(
        selectedIds,
        if (getSelectedIds(selectedIds).contains(channel.id)) getSelectedIds(selectedIds) - channel.id
        else getSelectedIds(selectedIds) + channel.id
    )
}

fun openGuide(panelVisible: MutableState<Boolean>) {
    setFlag(panelVisible, true)
}
