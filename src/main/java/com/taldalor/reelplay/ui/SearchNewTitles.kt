package com.taldalor.reelplay.ui

import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.toDemo

/** Busca en películas y series del proveedor los títulos que no están ya en
 *  el catálogo y los registra en [DemoCatalog]. */
internal fun searchNewTitles(api: ReelplayApi, q: String, titles: List<DemoTitle>): List<DemoTitle> {
    val mv = api.searchXt("movies", q).map { it.toDemo(false, "Estrenos") }
    val sr = api.searchXt("series", q).map { it.toDemo(true, "Estrenos") }
    // ya presentes en el catálogo (nombre, o nombre+año si el resultado trae año) → fuera
    val seenNames = titles.map { normTitleKey(it.name) }.toSet()
    val seenNameYear = titles.map { normTitleKey(it.name) + "|" + titleYearOf(it.name, it.year) }.toSet()
    val fresh = (mv + sr).filterNot {
        val nk = normTitleKey(it.name)
        val y = titleYearOf(it.name, it.year)
        // A result is dropped only if its name key is already known and it has either no year or a
        // known name+year pair. A known name with a new year is kept.
        nk in seenNames && (y.isBlank() || (nk + "|" + y) in seenNameYear)
    }
    // Only the filtered results are registered and returned; a search with no new matches
    // registers an empty list.
    DemoCatalog.register(fresh)
    return fresh
}
