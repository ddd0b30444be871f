package com.taldalor.reelplay.ui.profile

/**
 * Calls the given reload callback once, in the caller's coroutine.
 */
private suspend fun reloadCatalog(onReloadCatalog: suspend () -> Unit) = onReloadCatalog()
