/*
 * Suspends while the scroll position animates back to zero.
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.foundation.ScrollState

suspend fun scrollToTop(scrollState: ScrollState){
    scrollState.animateScrollTo(0)
}
