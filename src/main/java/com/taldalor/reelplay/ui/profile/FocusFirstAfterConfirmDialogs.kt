/*
 * Requests focus on the held FocusRequester when invoked, swallowing any exception the request
 * throws.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class FocusFirstAfterConfirmDialogs(
    private val firstFocus: FocusRequester,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { firstFocus.requestFocus() }
    }
}
