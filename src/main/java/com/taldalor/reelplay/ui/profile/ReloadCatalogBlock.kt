/*
 * Reloads the catalog through the supplied suspend lambda, toggling reloading around it and
 * setting message to a success or failure text.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ReloadCatalogBlock(
    private val reloading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val onReloadCatalog: suspend () -> Unit,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        reloading.value = true
        message.value = ""
        // Any exception from the reload counts as failure.
        val ok = runCatching { onReloadCatalog() }.isSuccess
        reloading.value = false
        message.value = if (ok) "Catálogo actualizado" else "No se pudo cargar el catálogo"
    }
}
