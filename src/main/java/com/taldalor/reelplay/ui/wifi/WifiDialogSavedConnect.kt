/*
 * Runs one connection attempt for a fixed network as a suspend function and returns the Boolean
 * from WifiSetup.connect.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

internal class WifiDialogSavedConnect(
    private val context: Context,
    private val net: WifiSetup.Net,
    private val pass: MutableState<String>,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The network is fixed at construction, but pass.value is read on each call.
        return WifiSetup.connect(
            context,
            net.ssid,
            pass.value,
            net.secured,
            net.sae,
        )
    }
}
