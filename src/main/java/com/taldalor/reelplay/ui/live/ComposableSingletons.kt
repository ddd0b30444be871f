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
 * Each lambda is created once, when the object initializes, and then reused, so lazy list item
 * content built from one gets the same instance on every recomposition. Texts and sizes are fixed,
 * and none of the lambdas reads state.
 */
object `ComposableSingletons$LiveTvScreenKt` {
    // Separación vertical de 14 dp
    internal val `lambda$1503217006`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(14.dp))
    }

    // Cabecera RECIENTES
    internal val `lambda$1207516773`: @Composable LazyItemScope.() -> Unit = {
        PanelHeader("RECIENTES")
    }

    // Cabecera GRUPOS
    internal val `lambda$-953330482`: @Composable LazyItemScope.() -> Unit = {
        PanelHeader("GRUPOS")
    }

    // Cabecera "Hoy"
    internal val `lambda$1121960906`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Hoy",
            modifier = Modifier.padding(vertical = 6.dp),
            color = ReelText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Aviso de carga
    internal val `lambda$-1883158669`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Cargando…",
            modifier = Modifier.padding(16.dp),
            color = ReelMuted,
            fontSize = 12.sp
        )
    }

}
