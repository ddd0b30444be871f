/*
 * Returned from a DisposableEffect so that, when the effect leaves composition, the
 * picture-in-picture listener is removed from the activity; a null activity does nothing.
 */
package com.taldalor.reelplay.ui.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

class PipListenerEffect(
    private val component: ComponentActivity?,
    private val listener: Consumer<PictureInPictureModeChangedInfo>,
) : DisposableEffectResult {
    override fun dispose() {
        component?.removeOnPictureInPictureModeChangedListener(listener)
    }
}
