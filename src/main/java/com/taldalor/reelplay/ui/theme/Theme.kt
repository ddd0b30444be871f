/*
 * Wraps content in a Material 3 theme that combines a fixed dark color scheme, built from the
 * palette, with the app's typography.
 */
package com.taldalor.reelplay.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once when the file loads. Any role not set here keeps darkColorScheme's default.
 */
private val ReelplayColorScheme = darkColorScheme(
    primary = ReelCyan,
    onPrimary = ReelNavy,
    secondary = ReelMagenta,
    onSecondary = ReelText,
    tertiary = ReelPurple,
    background = ReelNavy,
    onBackground = ReelText,
    surface = ReelSurface,
    onSurface = ReelText,
    surfaceVariant = ReelCard,
    onSurfaceVariant = ReelMuted,
    error = ReelDanger,
)

@Composable
fun ReelplayTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ReelplayColorScheme,
        typography = Typography,
        content = content,
    )
}
