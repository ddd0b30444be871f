/*
 * Holds the profile screen's fixed Spanish labels as composable lambdas that are created once in a
 * singleton object, so every use passes the same instance instead of building a new lambda on each
 * recomposition. Entries with a RowScope receiver match the content slot of Material 3 buttons,
 * and the three without a receiver match slots such as a dialog title. None of the lambdas take
 * parameters, so their text is fixed.
 */
package com.taldalor.reelplay.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelDanger
import com.taldalor.reelplay.ui.theme.ReelText

// Shared button and dialog labels used by the profile screen.
public object `ComposableSingletons$ProfileScreenKt` {
  /**
   * Accented letters are written as Unicode escapes, and the rendered text is the plain accented
   * word.
   */
  internal val reloadCatalogLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Actualizar cat\u00e1logo", color = ReelCyan)
  }

  internal val logoutLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cerrar sesi\u00f3n", color = ReelCyan)
  }

  internal val enterTvCodeLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Escribir c\u00f3digo de la TV", color = ReelCyan, fontWeight = FontWeight.Bold)
  }

  internal val activateMonthLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Activar mes", color = ReelCyan)
  }

  internal val cancelLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar", color = ReelDanger)
  }

  /**
   * Uses a literal Color value instead of a theme constant, so changes to the theme palette do not
   * reach it; smallSuspendLabel repeats the same value.
   */
  internal val suspendLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Suspender", color = Color(0xFFFFB4C0))
  }

  internal val deleteLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar", color = ReelDanger)
  }

  internal val cancelPlanLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar plan", color = ReelDanger)
  }

  /**
   * Sets no color, so the text takes Material 3's current content color from its surrounding
   * button or dialog.
   */
  internal val cancelDialogBackLabel: (@Composable() RowScope.() -> Unit) = {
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
   * The small variants repeat the full-size labels' text and color at a fixed 13.sp size, so any
   * change to a label's style must be made in both places.
   */
  internal val smallCancelLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar", color = ReelDanger, fontSize = 13.sp)
  }

  internal val smallReenableLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Rehabilitar", color = ReelCyan, fontSize = 13.sp)
  }

  internal val smallSuspendLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Suspender", color = Color(0xFFFFB4C0), fontSize = 13.sp)
  }

  internal val smallDeleteLabel: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar", color = ReelDanger, fontSize = 13.sp)
  }
}
