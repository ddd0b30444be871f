package com.taldalor.reelplay.ui

import com.taldalor.reelplay.data.ReelplayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unlocks adult PIN access on the IO dispatcher.
suspend fun ReelplayApi.unlockAdultPin(pin: String): Boolean = withContext(Dispatchers.IO) {
    // The result is returned after switching back from the IO dispatcher.
    unlockAdult(pin)
}
