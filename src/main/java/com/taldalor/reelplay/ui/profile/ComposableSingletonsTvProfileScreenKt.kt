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
  /**
   * Each val captures nothing, so it is one shared instance; the pink below is a literal colour
   * outside the theme.
   */
  internal val `lambda$347672487`: (@Composable() RowScope.() -> Unit) = {
    Text("Rehabilitar", color = ReelCyan)
  }

  internal val `lambda$_1046744834`: (@Composable() RowScope.() -> Unit) = {
    Text("Suspender", color = Color(0xFFFFB4C0))
  }

  /**
   * The two Cancelar plan labels and the two Volver labels are separate vals, so changing one
   * leaves its twin unchanged.
   */
  internal val `lambda$_962194288`: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar plan", color = ReelDanger)
  }

  internal val `lambda$2027673419`: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar cuenta", color = ReelDanger)
  }

  internal val `lambda$_1260612630`: (@Composable() RowScope.() -> Unit) = {
    Text("Volver")
  }

  internal val `lambda$2047840527`: (@Composable() RowScope.() -> Unit) = {
    Text("Cancelar plan", color = ReelDanger)
  }

  internal val `lambda$1990975181`: (@Composable() RowScope.() -> Unit) = {
    Text("Volver")
  }

  /**
   * Without a RowScope receiver, these fit plain slots such as dialog titles rather than button
   * content.
   */
  internal val `lambda$_160095064`: (@Composable() () -> Unit) = {
    Text("Cancelar suscripci\u00f3n")
  }

  internal val `lambda$2082664464`: (@Composable() RowScope.() -> Unit) = {
    Text("Eliminar", color = ReelDanger, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$2025799118`: (@Composable() RowScope.() -> Unit) = {
    Text("Volver", color = ReelCyan)
  }

  internal val `lambda$_125271127`: (@Composable() () -> Unit) = {
    Text("Eliminar cuenta", color = ReelText, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$_1324296166`: (@Composable() RowScope.() -> Unit) = {
    Text("Cerrar", color = ReelCyan)
  }

  internal val `lambda$1133746869`: (@Composable() () -> Unit) = {
    Text("Vincular TV", color = ReelText, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$_51692860`: (@Composable() () -> Unit) = {
    Text("C\u00f3digo de la TV")
  }
}
