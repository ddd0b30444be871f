/*
 * Filters the passed-in titles by name as the user types and, after a 400 ms pause in typing, asks
 * the provider through searchNewTitlesInIo for more titles. The two lists are merged, catalog
 * matches first, with duplicates by id dropped, and shown in a PosterGrid. Picking a poster
 * records its id in DemoCatalog before calling onOpen. When the screen enters composition it takes
 * DemoCatalog's last opened id once and hands it to the grid as restoreId. The back arrow and the
 * system back both call onBack.
 */
package com.taldalor.reelplay.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.ui.home.PosterGrid
import com.taldalor.reelplay.ui.layout.rememberPosterLayout
import com.taldalor.reelplay.ui.searchNewTitlesInIo
import com.taldalor.reelplay.ui.theme.ReelCyan
import com.taldalor.reelplay.ui.theme.ReelMuted
import com.taldalor.reelplay.ui.theme.ReelNavy
import com.taldalor.reelplay.ui.theme.ReelText
import kotlinx.coroutines.delay

/** Búsqueda: primero los títulos del catálogo por nombre, luego los nuevos del proveedor. */
@Composable
fun SearchScreen(
    api: ReelplayApi,
    titles: List<DemoTitle>,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The query survives recreation, but the provider results and the searching flag do not; after
    // recreation LaunchedEffect starts again with the restored query and fetches them again.
    var query by rememberSaveable { mutableStateOf("") }
    var provider by remember { mutableStateOf<List<DemoTitle>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    val layout = rememberPosterLayout()
    // Because this is inside remember, consumeLastOpened runs once each time the screen enters
    // composition, not on every recomposition.
    val restoreId = remember { DemoCatalog.consumeLastOpened() }
    val restoreFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }
    // Trimming gives "  faro " and "faro" the same key, so stray spaces neither refilter nor
    // restart the provider search.
    val q = query.trim()
    // A blank query yields an empty list instead of every title, since contains("") is true for
    // any name; the filter reruns only when q or titles change.
    val local = remember(q, titles) {
        if (q.isBlank()) emptyList() else titles.filter { it.name.contains(q, ignoreCase = true) }
    }
    // Keyed on q, so each change cancels the previous run, whether it is still in its delay or
    // mid-request. Old results are cleared first, so they never show under a new query.
    LaunchedEffect(q) {
        provider = emptyList()
        searching = false
        if (q.isBlank()) return@LaunchedEffect
        // Debounce: typing "f", "fa", "far", "faro" less than 400 ms apart starts only one
        // provider request, for "faro".
        delay(400)
        searching = true
        // Any exception from the provider search leaves provider empty instead of escaping the
        // effect.
        provider = runCatching { searchNewTitlesInIo(api, q, titles) }.getOrDefault(emptyList())
        searching = false
    }
    // System back follows the same path as the arrow button.
    BackHandler(onBack = onBack)
    // distinctBy keeps the first occurrence, so a title found both locally and by the provider
    // appears once, in its catalog position.
    val results = (local + provider).distinctBy { it.id }

    Column(Modifier.fillMaxSize().background(ReelNavy)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = ReelText) }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("Buscar películas y series", color = ReelMuted) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ReelText,
                    unfocusedTextColor = ReelText,
                    focusedBorderColor = ReelCyan,
                    cursorColor = ReelCyan,
                ),
            )
        }
        when {
            // Order matters: local hits show at once even while the provider search runs,
            // "Buscando…" appears only while nothing has been found yet, and a blank query ends in
            // the "No se encontraron títulos" branch.
            results.isNotEmpty() -> PosterGrid(results, layout, restoreId, restoreFocus, gridFocus) { id ->
                DemoCatalog.lastOpenedId = id
                // The id is stored before navigating, so it is what consumeLastOpened hands this
                // screen as restoreId the next time it is composed.
                onOpen(id)
            }
            searching -> Text("Buscando…", color = ReelMuted, modifier = Modifier.padding(16.dp))
            else -> Text("No se encontraron títulos", color = ReelMuted, modifier = Modifier.padding(16.dp))
        }
    }
}
