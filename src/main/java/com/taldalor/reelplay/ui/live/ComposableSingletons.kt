/*
 * Supplies fixed, data-free content for lazy list items as composable lambdas with the
 * LazyItemScope receiver: a 14 dp gap, two section headers that pass the labels "RECIENTES" and
 * "GRUPOS" to PanelHeader, a bold 15 sp "Hoy" title and a muted 12 sp "Cargando…" notice.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelText

/**
 * The object initializes these vals once, on first access. The lambdas capture no state, so
 * callers can pass the same instances as item content on every recomposition without wrapping them
 * in remember.
 */
object `ComposableSingletons$LiveTvScreenKt` {
    // Separación vertical de 14 dp
    internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    // Cabecera RECIENTES
    internal val recentsHeader: @Composable LazyItemScope.() -> Unit = {
        PanelHeader("RECIENTES")
    }

    // Cabecera GRUPOS
    internal val groupsHeader: @Composable LazyItemScope.() -> Unit = {
        PanelHeader("GRUPOS")
    }

    // Cabecera "Hoy"
    internal val todayHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Hoy",
            modifier = Modifier.padding(vertical = 6.dp),
            color = ReelText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Aviso de carga
    internal val loadingNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cargando…",
            modifier = Modifier.padding(16.dp),
            color = ReelMuted,
            fontSize = 12.sp
        )
    }

}
