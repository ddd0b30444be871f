/*
 * Scans for networks into the nets state. When the scan finds any, it moves focus to the first
 * row.
 */
package com.taldalor.reelplay.ui.wifi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.taldalor.reelplay.data.WifiSetup
import kotlinx.coroutines.CoroutineScope

internal class WifiDialogPermissionAction(
    private val context: Context,
    private val nets: MutableState<List<WifiSetup.Net>>,
    private val firstNetFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        nets.value = WifiSetup.scan(context)
        // The stored value is checked, so focus is requested only when the scan returned at least
        // one network.
        if (nets.value.isNotEmpty()) {
            // A failed focus request is ignored.
            kotlin.runCatching { firstNetFocus.requestFocus() }
        }
    }
}
