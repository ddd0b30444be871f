/*
 * Approves a TV pairing code through the API, then writes the result message and the busy flag
 * into shared Compose state.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Aprueba el código de vinculación de la TV. */
internal suspend fun pairTv(
    api: ReelplayApi,
    code: MutableState<String>,
    pairMsg: MutableState<String>,
    pairBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { api.approvePairCode(code.value) }
        pairMsg.value = "Listo \u2014 la TV ya entr\u00f3"
    } catch (e: Exception) {
        // Shows the exception's message, or a fallback when it has none.
        pairMsg.value = e.message ?: "No se pudo vincular"
    } finally {
        // Clears the busy flag on every exit path.
        pairBusy.value = false
    }
}
