/*
 * A DisposableEffect result that, when the effect is disposed, removes the given observer from the
 * owner's lifecycle so it stops receiving events.
 */
package com.taldalor.reelplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
