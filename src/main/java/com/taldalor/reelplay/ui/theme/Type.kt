/*
 * Declares the app's text styles, each a sans-serif face colored from the palette. It bundles them
 * into the Material Typography that ReelplayTheme installs.
 */
package com.taldalor.reelplay.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The largest style; its 2.sp letter spacing spreads out display titles.
 */
private val displayLarge = TextStyle(
    color = ReelText,
    fontSize = 40.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = 2.sp,
)

private val headlineMedium = TextStyle(
    color = ReelText,
    fontSize = 24.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = FontFamily.SansSerif,
)

private val bodyLarge = TextStyle(
    color = ReelText,
    fontSize = 16.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.SansSerif,
    lineHeight = 24.sp,
)

/**
 * Unlike bodyLarge, this style takes the muted color instead of ReelText.
 */
private val bodyMedium = TextStyle(
    color = ReelMuted,
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = FontFamily.SansSerif,
)

private val labelLarge = TextStyle(
    color = ReelCyan,
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = 1.sp,
)

/**
 * Only these five slots are overridden. Every other Typography slot keeps the Material default
 * style, which has none of these palette colors.
 */
val Typography = Typography(
    displayLarge = displayLarge,
    headlineMedium = headlineMedium,
    bodyLarge = bodyLarge,
    bodyMedium = bodyMedium,
    labelLarge = labelLarge,
)
