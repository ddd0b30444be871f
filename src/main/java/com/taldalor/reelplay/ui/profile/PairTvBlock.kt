/*
 * Approves the pairing code held in code and reports the outcome in pairMsg, both shared with the
 * caller.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PairTvBlock(
    private val api: ReelplayApi,
    private val code: MutableState<String>,
    private val pairMsg: MutableState<String>,
    private val pairBusy: MutableState<Boolean>,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The approval call runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                api.approvePairCode(code.value)
            }
            pairMsg.value = "Listo — la TV ya entró"
        } catch (e: Exception) {
            pairMsg.value = e.message ?: "No se pudo vincular"
        } finally {
            // Cleared in finally so pairBusy resets on both success and failure.
            pairBusy.value = false
        }
    }
}
