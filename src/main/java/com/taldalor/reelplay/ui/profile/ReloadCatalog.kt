/*
 * Calls the given reload callback in the caller's context and waits for it.
 */
package com.taldalor.reelplay.ui.profile

internal suspend fun reloadCatalog(onReloadCatalog: suspend () -> Unit) = onReloadCatalog()
