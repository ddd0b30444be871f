/*
 * Holds a composable lambda, built once with the object, that draws the filled notifications icon
 * tinted ReelText with content description "Avisos".
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.taldalor.reelplay.ui.theme.ReelText

internal object ComposableSingletonsBrowseScreenKt {
    val notificationsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Notifications, "Avisos", tint = ReelText)
    }
}
