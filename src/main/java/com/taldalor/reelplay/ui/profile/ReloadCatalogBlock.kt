package com.taldalor.reelplay.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ReloadCatalogBlock(
    private val reloading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val onReloadCatalog: suspend () -> Unit,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        // Clearing first means the status message appears only after the reload ends.
        reloading.value = true
        message.value = ""
        // A failed reload is ignored; the status message is shown either way
        runCatching { onReloadCatalog() }
        // Reached even when the reload fails, so reloading never stays true.
        reloading.value = false
        message.value = "Catálogo actualizado"
    }
}
