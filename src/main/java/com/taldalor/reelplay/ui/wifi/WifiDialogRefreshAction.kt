/*
 * Packages a network-list refresh as a no-argument callback. It hands the scope, context, current
 * and nets holders and the focus requester to refresh.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

internal class WifiDialogRefreshAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val current: MutableState<String>,
    private val nets: MutableState<List<WifiSetup.Net>>,
    private val firstNetFocus: FocusRequester,
) : () -> Unit {
    /**
     * Invocation only forwards its arguments. Scanning and focus handling happen inside refresh.
     */
    override fun invoke() {
        refresh(
            scope,
            context,
            current,
            nets,
            firstNetFocus,
        )
    }
}
