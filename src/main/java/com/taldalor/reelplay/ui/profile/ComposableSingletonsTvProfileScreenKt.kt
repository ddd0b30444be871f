/*
 * Holds the TV profile screen's fixed Spanish labels as composable lambdas created once in a
 * singleton, so every use passes the same instance. Entries with a RowScope receiver match button
 * content slots, and the four without a receiver match title or label slots.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelText

// Shared button and dialog labels used by the TV profile screen.
public object `ComposableSingletons$TvProfileScreenKt` {
  internal val reenableLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Rehabilitar", color = ReelCyan)
  }

  internal val suspendLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Suspender", color = Color(0xFFFFB4C0))
  }

  internal val cancelPlanLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar plan", color = ReelDanger)
  }

  internal val deleteAccountLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar cuenta", color = ReelDanger)
  }

  internal val cancelDialogBackLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Volver")
  }

  /**
   * Has the same text and color as cancelPlanLabel but is a separate lambda, so the two can be
   * restyled independently.
   */
  internal val confirmCancelPlanLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar plan", color = ReelDanger)
  }

  /**
   * Is identical to cancelDialogBackLabel and, like it, sets no color, so it inherits the content
   * color of the enclosing button.
   */
  internal val deleteDialogBackLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Volver")
  }

  internal val cancelSubscriptionTitle: (@Composable() () -> Unit) = {
    Text("Cancelar suscripci\u00f3n")
  }

  internal val confirmDeleteLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar", color = ReelDanger, fontWeight = FontWeight.Bold)
  }

  internal val backLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Volver", color = ReelCyan)
  }

  internal val deleteAccountTitle: (@Composable() () -> Unit) = {
    Text("Eliminar cuenta", color = ReelText, fontWeight = FontWeight.Bold)
  }

  internal val closeLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cerrar", color = ReelCyan)
  }

  internal val pairTvTitle: (@Composable() () -> Unit) = {
    Text("Vincular TV", color = ReelText, fontWeight = FontWeight.Bold)
  }

  /**
   * Has no receiver, so it matches slots that take a plain composable, such as a text field label;
   * it sets no color or weight.
   */
  internal val tvCodeLabel: (@Composable() () -> Unit) = {
    Text("C\u00f3digo de la TV")
  }
}
