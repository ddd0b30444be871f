package com.taldalor.reelplay.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelText

/**
 * Shared composable lambdas used by `DetailScreen`.
 */
internal object ComposableSingletonsDetailScreenKt {
    val backIcon1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = ReelText,
        )
    }

    val backIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = ReelText,
        )
    }

    /**
     * This lambda takes a RowScope receiver, so it fits content parameters typed as RowScope
     * lambdas.
     */
    val seeAllText: @Composable RowScope.() -> Unit = {
        Text("Ver todo", color = ReelCyan)
    }

    val backIcon3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = ReelText,
        )
    }
}
