/*
 * Turns a connect attempt into a no-argument callback that forwards the dialog's scope, context,
 * shared state holders and first-row focus requester to doConnect.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

internal class WifiDialogConnectAction(
    private val scope: CoroutineScope,
    private val selected: MutableState<WifiSetup.Net?>,
    private val pass: MutableState<String>,
    private val msg: MutableState<String>,
    private val stage: MutableState<String>,
    private val context: Context,
    private val current: MutableState<String>,
    private val nets: MutableState<List<WifiSetup.Net>>,
    private val firstNetFocus: FocusRequester,
) : () -> Unit {
    /**
     * The MutableState holders themselves are forwarded, so doConnect sees the values they hold at
     * invocation time, not at construction.
     */
    override fun invoke() {
        doConnect(
            scope,
            selected,
            pass,
            msg,
            stage,
            context,
            current,
            nets,
            firstNetFocus,
        )
    }
}
