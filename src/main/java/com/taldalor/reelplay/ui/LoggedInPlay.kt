package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.SessionStore

/** Referencia a la función play de LoggedInApp. */
internal class LoggedInPlay(
    private val continueWatching: List<DemoTitle>,
    private val store: SessionStore,
    private val pendingPlay: MutableState<PendingPlay?>,
    private val nav: NavHostController,
) : (String) -> Unit {
    /**
     * Forwards each id to loggedInAppPlay along with the list, store, pending state and
     * controller captured at construction.
     */
    override fun invoke(id: String) = loggedInAppPlay(continueWatching, store, pendingPlay, nav, id)
}
