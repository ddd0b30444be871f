package com.taldalor.reelplay.ui

/** Lambda suspendida que delega en refreshHome. */
internal class ProfileRefreshHome(
    private val refreshHome: suspend () -> Unit,
) : suspend () -> Unit {
    /**
     * Every call reruns refreshHome; nothing is cached between calls.
     */
    override suspend fun invoke() = refreshHome()
}
