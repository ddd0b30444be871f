/*
 * Draws the app's wordmark and logomark from drawable resources as Compose Images, both scaled
 * with ContentScale.Fit and described as REELPLAY for accessibility services.
 */
package com.taldalor.reelplay.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldalor.reelplay.R

/** Wordmark REELPLAY. */
@Composable
fun ReelplayWordmark(modifier: Modifier = Modifier, height: Dp = 64.dp) {
    // Only the height is fixed, at 64 dp by default; Fit keeps the aspect ratio, so the width
    // follows the drawable's proportions.
    Image(
        painter = painterResource(id = R.drawable.reelplay_wordmark),
        contentDescription = "REELPLAY",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit,
    )
}

/** Logomark REELPLAY. */
@Composable
fun ReelplayLogoMark(modifier: Modifier = Modifier) {
    // No size is set here, so the caller's modifier sets the bounds, and Fit scales the logo
    // inside them without cropping.
    Image(
        painter = painterResource(id = R.drawable.reelplay_logo),
        contentDescription = "REELPLAY",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
