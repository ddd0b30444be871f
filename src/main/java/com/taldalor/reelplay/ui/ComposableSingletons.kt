/*
 * Holds three composable lambdas for RowScope content as values of an object, so each lambda is
 * built once and callers pass the same instance every time. Each lambda shows one fixed Spanish
 * label through Text.
 */
package com.taldalor.reelplay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.taldalor.reelplay.ui.theme.ReelText

internal object ComposableSingletons {
    /**
     * The nested object groups the lambdas, which callers reach as
     * ComposableSingletons.ReelplayAppKt.laterLabel and so on.
     */
    internal object ReelplayAppKt {
        /**
         * Editing a string here changes the label for every caller of this lambda.
         */
        internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Más tarde", color = ReelText)
        }
        /**
         * Only this label is bold; the other two use ReelText.
         */
        internal val continueLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Continuar reproducción", fontWeight = FontWeight.Bold)
        }
        internal val fromStartLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Reproducir desde el inicio", color = ReelText)
        }
    }
}
