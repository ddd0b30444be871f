/*
 * Requests focus on the held FocusRequester; runCatching drops any exception, so an unattached
 * requester fails quietly.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class FocusFirstAfterPairDialog(
    private val firstFocus: FocusRequester,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { firstFocus.requestFocus() }
    }
}
