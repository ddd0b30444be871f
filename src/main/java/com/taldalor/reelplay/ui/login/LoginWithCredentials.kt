/*
 * Signs in with the entered email and password and loads the catalog on the IO dispatcher; success
 * calls onLoggedIn, failure puts the error text into message.
 */
package com.taldalor.reelplay.ui.login

import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginWithCredentials(
    onLoggedIn: () -> Unit,
    api: ReelplayApi,
    apiBase: String,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            api.login(apiBase, email.value, password.value)

            api.loadCatalog()
        }

        // Called back on the caller's context, outside the IO block, only when both login and
        // loadCatalog returned without throwing.
        onLoggedIn()
    } catch (error: Exception) {
        message.value = error.message ?: "No se pudo entrar"
    } finally {
        busy.value = false
    }

}
