/*
 * Holds two fixed button labels as composable lambdas with a RowScope receiver, the shape a
 * Material3 Button's content parameter takes, so callers pass them straight in as button content.
 */
package com.taldalor.reelplay.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsEventDetailKt {

    /**
     * As object vals, each lambda is created once and the same instance is reused wherever it is
     * passed.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cerrar",
            color = EvMuted,
            fontSize = 12.sp,
        )
    }

    val tuneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "▶ Sintonizar",
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}
