/*
 * Defines the app's fixed palette. Theme.kt maps these colors onto Material color roles, and
 * Type.kt uses them as text colors.
 */
package com.taldalor.reelplay.ui.theme

import androidx.compose.ui.graphics.Color

val ReelNavy = Color(0xFF050510)
val ReelSurface = Color(0xFF0B1020)
val ReelCard = Color(0xFF12182B)

val ReelCyan = Color(0xFF00D4FF)
val ReelOrange = Color(0xFFFF7A18)
val ReelMagenta = Color(0xFFFF2BD6)
val ReelPurple = Color(0xFF7C4DFF)

val ReelText = Color(0xFFF5F7FF)
val ReelMuted = Color(0xFF9AA3C7)
val ReelDanger = Color(0xFFFF4D6D)
