/*
 * Supports a live TV player screen built on Media3 ExoPlayer and Compose state holders.
 * Disposable-effect helpers make the window immersive and attach a player error listener, and each
 * returns a handler that undoes its setup when the effect leaves composition. A set of small
 * accessors reads or writes the screen's MutableState values. zap steps through the alive channels
 * of the folder holding the current channel, wrapping at either end, and clears skip and gave-up
 * state before switching. buildChannelList feeds channels and country headers into a lazy list by
 * index.
 */
package com.taldalor.reelplay.ui.live

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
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
    // The PlaybackException itself is not read: a stored original load error message wins over the
    // generic text, and loading is cleared so the screen leaves the loading state as the error
    // appears.
    override fun onPlayerError(error: PlaybackException) {
        val m = originalLoadErrorMessage.value ?: "Couldn't play this channel — source may be offline."
        isLoading.value = false
        errorMessage.value = m
    }
}

/**
 * Only detaches the listener; stopping the player is left to DisposeHandler.
 */
private fun PlayerDisposeHandler(player: ExoPlayer, listener: Player.Listener) = object : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}

private fun onStringSelected(it: String) {
}

private fun DisposeHandler(window: Window?, view: View, insetsController: WindowInsetsControllerCompat?, previousCutoutMode: Int?, player: ExoPlayer) = object : DisposableEffectResult {
    // Undoes attachWindowEffects: playback stops and the queue is emptied, then the fullscreen
    // flag, the visibility and insets listeners, and the bar state are reverted.
    override fun dispose() {
        player.stop()
        player.clearMediaItems()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        // Zero clears every legacy flag that hideSystemBars set, not only the hiding ones.
        view.systemUiVisibility = 0
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        // The cutout mode is restored only on API 28+ and only when a previous mode was captured
        // at setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null && previousCutoutMode != null) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = previousCutoutMode
            // The changed LayoutParams take effect only when assigned back to window.attributes.
            window.attributes = attributes
        }
    }
}

private fun onChannelSelected(it: LiveChannel) {
}

/**
 * These accessors only read or write the given holder, so reads made during composition are
 * tracked as usual.
 */
internal fun selectedChannel(state: MutableState<LiveChannel?>): LiveChannel? {
    return state.value
}

internal fun isGuideShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isNoAudio(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun epgTitleValue(state: MutableState<String>): String {
    return state.value
}

/**
 * intValue reads the primitive int of a MutableIntState without boxing.
 */
private fun currentPage(state: MutableIntState): Int {
    return state.intValue
}

internal fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun retryCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setRetryCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun currentSlot(state: MutableIntState): Int {
    return state.intValue
}

internal fun isOverlayShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOverlayVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGaveUp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun searchQuery(state: MutableState<String>): String {
    return state.value
}

private fun isFavoritesOnly(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFavoritesOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedCountryCode(state: MutableState<String>): String {
    return state.value
}

internal fun nowNextMap(state: MutableState<Map<String, ProviderEpg.NowNext>>): Map<String, ProviderEpg.NowNext> {
    return state.value
}

internal fun favoriteIdsValue(state: MutableState<Set<String>>): Set<String> {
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
    // Recurses through baseContext until an Activity is found; a chain that ends in a non-wrapper
    // context yields null.
    if (context is Activity) {
        return context
    }
    if (context is ContextWrapper) {
        return findActivity(context.baseContext)
    }
    return null
}

// Keeps the player immersive: hides the system bars and hides them again whenever they reappear.
private fun attachWindowEffects(context: Context, view: View, player: ExoPlayer, scope: DisposableEffectScope) = scope.run {
    // A context that is not an Activity falls back to searching from the view's own context; with
    // no activity found, window is null and every window step below is skipped.
    val activity = if (context is Activity) {
        context
    } else {
        null
    } ?: findActivity(view.context)
    val window = activity?.window
    val windowInsetsController = window?.let { WindowCompat.getInsetsController(it, view) }
    // Lets a swipe reveal the bars briefly without leaving immersive mode.
    windowInsetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    fun hideSystemBars(compat: WindowInsetsControllerCompat?, view: View) {
        compat?.hide(WindowInsetsCompat.Type.systemBars())
        // Legacy flags are set next to the compat hide so that older API levels also stay
        // immersive.
        view.systemUiVisibility = ((((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) or View.SYSTEM_UI_FLAG_FULLSCREEN) or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
    val hideBars: () -> Unit = { hideSystemBars(windowInsetsController, view) }
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    fun onSystemUiVisibilityChanged(hideBars: () -> Unit, visibility: Int) {
        // A cleared HIDE_NAVIGATION bit means the bars came back, so they are hidden again.
        if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            hideBars()
        }
    }
    window?.decorView?.setOnSystemUiVisibilityChangeListener { onSystemUiVisibilityChanged(hideBars, it) }
    fun hideAfterInsets(hideBars: () -> Unit) {
        hideBars()
    }
    fun onApplyInsets(hideBars: () -> Unit, v: View, ins: WindowInsetsCompat): WindowInsetsCompat {
        if (ins.isVisible(WindowInsetsCompat.Type.systemBars())) {
            // Visible bars are hidden again after 350 ms rather than at once; the insets pass
            // through unchanged.
            v.postDelayed({ hideAfterInsets(hideBars) }, 350L)
        }
        return ins
    }
    ViewCompat.setOnApplyWindowInsetsListener(view) { view: View, ins: WindowInsetsCompat ->
        onApplyInsets(hideBars, view, ins)
    }
    fun postHide(hideBars: () -> Unit) {
        hideBars()
    }
    // Hides once after the next layout pass and again after 700 ms, catching bars that reappear
    // after the first hide.
    view.post { postHide(hideBars) }
    fun delayedHide(hideBars: () -> Unit) {
        hideBars()
    }
    view.postDelayed({ delayedHide(hideBars) }, 700L)
    // The current cutout mode is captured before it is changed so the dispose handler can put it
    // back.
    val previousCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window?.attributes?.layoutInDisplayCutoutMode else null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    // As the last expression of scope.run, this handler is the effect's disposable result.
    DisposeHandler(window, view, windowInsetsController, previousCutoutMode, player)
}

// Live channels of the folder holding the selected channel: the player group first, then any
// country listing it, else the flat list.
private fun folderChannels(state: MutableState<LiveChannel?>): List<LiveChannel> {
    // With no selection the whole flat list is used. If the channel sits both in the player group
    // and in another country, the player group's list is taken.
    val selected = selectedChannel(state)
    if (selected == null) {
        return LiveCatalog.flat.filter { it.alive }
    }
    val countryList: LiveCountry? = LiveCatalog.countries.firstOrNull { country ->
        country.code == LiveCatalog.playerGroup && country.channels.any { it.id == selected.id }
    } ?: LiveCatalog.countries.firstOrNull { country ->
        country.channels.any { it.id == selected.id }
    }
    // A channel found in no country falls back to the flat list; in every case dead channels are
    // dropped.
    return (countryList?.channels ?: LiveCatalog.flat).filter { it.alive }
}

internal fun zap(lastZapDir: Ref.IntRef, channelState: MutableState<LiveChannel?>, autoSkipsState: MutableIntState, gaveUpState: MutableState<Boolean>, dir: Int) {
    // Nothing happens without a selection or when the folder has no alive channels.
    val selected = selectedChannel(channelState) ?: return
    val list = folderChannels(channelState)
    if (list.isEmpty()) {
        return
    }
    // A selected channel missing from the filtered list gives -1, so dir 1 lands on index 0.
    val currentIndex = list.indexOfFirst { it.id == selected.id }
    // Example: with size 5, currentIndex 0 and dir -1, (-1 % 5 + 5) % 5 = 4, the last channel;
    // with currentIndex 4 and dir 1, 5 % 5 = 0.
    val size = list.size
    // Wraps around in both directions.
    val next = list[((currentIndex + dir) % size + size) % size]
    // The auto-skip count and the gave-up flag are reset before the new channel is set, so the switch starts with both
    // cleared.
    setAutoSkips(autoSkipsState, 0)
    setGaveUp(gaveUpState, false)
    // The step direction is kept in lastZapDir for whoever reads it after the switch.
    lastZapDir.element = dir
    setSelectedChannel(channelState, next)
}

private fun attachPlayerListener(player: ExoPlayer, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>, originalLoadErrorMessage: MutableState<String?>, detailText: MutableState<String>, scope: DisposableEffectScope) = scope.run {
    // The listener instance is added through also and then handed to the dispose handler, so the
    // same object is removed later.
    PlayerDisposeHandler(player, PlayerListener(isLoading, errorMessage, originalLoadErrorMessage, player, detailText).also(player::addListener))
}

/**
 * With fillScreen, ZOOM crops the video to fill the view, otherwise FIT letterboxes it; there are
 * no built-in controls, and the screen stays on while the view is shown.
 */
internal fun createPlayerView(player: ExoPlayer, fillScreen: Boolean, ctx: Context): PlayerView = PlayerView(ctx).apply {
    this.player = player
    useController = false
    keepScreenOn = true
    // Only the resize mode depends on fillScreen; the player, controller and keep-screen-on
    // settings are the same in both cases.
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
    // channels mixes LiveChannel and LiveCountry items; any other type fails the cast in the key
    // lambda.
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
 * Notifies the favourite callback and toggles the channel's id in the favourite set.
 */
fun toggleFavorite(onToggleFavorite: (LiveChannel) -> Unit, channel: LiveChannel, favoriteIds: MutableState<Set<String>>) {
    onToggleFavorite(channel)
    // Toggles membership: an id already in the set is removed, otherwise added, so a second click
    // on the same channel drops it while onToggleFavorite still fires each time.
    setFavoriteIds(
        favoriteIds,
        if (favoriteIdsValue(favoriteIds).contains(channel.id)) favoriteIdsValue(favoriteIds) - channel.id
        else favoriteIdsValue(favoriteIds) + channel.id
    )
}

/**
 * Only ever opens the panel; this function never sets it back to false.
 */
fun openGuide(panelVisible: MutableState<Boolean>) {
    setFlag(panelVisible, true)
}
