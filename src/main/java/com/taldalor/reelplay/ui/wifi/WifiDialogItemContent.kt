/*
 * Renders one row of the Wi-Fi network list for a lazy list and decides what a click on it does.
 * The row is looked up by index in the items snapshot. Marking the first row and every click
 * effect go through MutableState holders and a focus requester that the rest of the dialog shares.
 * A secured network leads to a password stage, and an open one to an immediate connect attempt.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

class WifiDialogItemContent(
    private val items: List<WifiSetup.Net>,
    private val firstNetFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val context: Context,
    private val nets: MutableState<List<WifiSetup.Net>>,
    private val selected: MutableState<WifiSetup.Net?>,
    private val pass: MutableState<String>,
    private val msg: MutableState<String>,
    private val stage: MutableState<String>,
    private val current: MutableState<String>,
) {
    @Composable
    operator fun invoke(scopeArg: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val n = items[index]
        // The row counts as first by comparing against the live nets state, not items. On an empty
        // nets list firstOrNull gives null, and no row is first.
        WifiRow(
            net = n,
            first = (nets.value.firstOrNull() == n),
            firstFocus = firstNetFocus,
            onClick = {
                // Secured networks ask for a password first; open ones connect directly.
                if (n.secured) {
                    // The password and message are cleared before the stage changes, so earlier
                    // input does not appear for the newly chosen network.
                    selected.value = n
                    pass.value = ""
                    msg.value = ""
                    stage.value = "pass"
                } else {
                    // selected is set first because doConnect receives this same holder and reads
                    // the network from it.
                    selected.value = n
                    doConnect(scope, selected, pass, msg, stage, context, current, nets, firstNetFocus)
                }
            },
        )
    }

}
