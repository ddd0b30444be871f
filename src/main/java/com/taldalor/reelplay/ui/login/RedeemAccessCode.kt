/*
 * Redeems the entered access code and loads the catalog on the IO dispatcher, then calls
 * onLoggedIn; any failure shows its message, or a fallback, in message.
 */
package com.taldalor.reelplay.ui.login

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun redeemAccessCode(
    onLoggedIn: () -> Unit,
    api: ReelplayApi,
    apiBase: String,
    accessCode: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            api.redeem(apiBase, accessCode.value)

            api.loadCatalog()
        }

        onLoggedIn()
    } catch (error: Exception) {
        message.value = error.message ?: "Código inválido"
    } finally {
        // Reset in finally, so busy clears after success and failure alike.
        busy.value = false
    }

}
