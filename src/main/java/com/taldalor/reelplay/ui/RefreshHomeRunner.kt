package com.taldalor.reelplay.ui

// Runs the home refresh callback.
suspend fun runRefreshHome(refreshHome: suspend () -> Unit) {
    // Exceptions and cancellation from the callback propagate to the caller unchanged.
    refreshHome()
}
