/*
 * Checks the entered PIN with verifyPin and treats a thrown error like a wrong PIN. Success calls
 * onOk, while failure sets error, clears pin and resets checking.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TvPinVerifier(
    private val onOk: () -> Unit,
    private val verifyPin: suspend (String) -> Boolean,
    private val pin: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val checking: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = runCatching { verifyPin(pin.value) }.getOrDefault(false)
        if (ok) {
            onOk()
        } else {
            error.value = true
            // Clearing the PIN means the next attempt starts from an empty entry.
            pin.value = ""
            checking.value = false
        }
    }
}
