package com.taldalor.reelplay.ui

/** Lambda suspendida que delega en refreshHome. */
internal class RefreshHomeSecond(
    private val refreshHome: suspend () -> Unit,
) : suspend () -> Unit {
    /**
     * Behaves like RefreshHomeFirst and suspends until refreshHome completes.
     */
    override suspend fun invoke() = refreshHome()
}
