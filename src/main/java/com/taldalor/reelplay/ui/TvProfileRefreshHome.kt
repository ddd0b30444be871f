package com.taldalor.reelplay.ui

/** Lambda suspendida que delega en refreshHome. */
internal class TvProfileRefreshHome(
    private val refreshHome: suspend () -> Unit,
) : suspend () -> Unit {
    /**
     * Behaves like ProfileRefreshHome and suspends until refreshHome completes.
     */
    override suspend fun invoke() = refreshHome()
}
