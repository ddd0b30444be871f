/*
 * Holds the dialog's shared connect state so a retry callback can run doConnect again without
 * arguments.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

internal class WifiDialogReconnectAction(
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
     * All nine values are passed in the order doConnect takes them. Because they are state
     * references, the retry uses the selection and password current at call time.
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
