/*
 * Asks the held FocusRequester for focus; a failure inside requestFocus is caught and discarded.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class FocusFirstOnOpen(
    private val firstFocus: FocusRequester,
) {
suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { firstFocus.requestFocus() }
    }
}
