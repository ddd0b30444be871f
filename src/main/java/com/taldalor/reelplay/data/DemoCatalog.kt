/*
 * Holds a process-wide title list that register appends to. featured, trending, movies, series,
 * similar and byId are recomputed from it on every read. An empty list falls back to a placeholder
 * title.
 */
package com.taldalor.reelplay.data

object DemoCatalog {

    // Títulos publicados, guardados a nivel de proceso.
    var live: List<DemoTitle> = emptyList()

    // Id pendiente de seleccionar; se consume una sola vez.
    var lastOpenedId: String? = null
    /**
     * Returns the pending id and clears it, so a second call gets null.
     */
    fun consumeLastOpened(): String? = lastOpenedId.also { lastOpenedId = null }

    // Añade títulos nuevos al final (evita duplicados).
    fun register(items: List<DemoTitle>) {
        // Checks only against ids already live.
        val known = live.mapTo(HashSet()) { it.id }
        val fresh = items.filter { it.id !in known }
        // Builds a new list rather than mutating, so lists read earlier keep their contents.
        if (fresh.isNotEmpty()) live = live + fresh
    }

    /**
     * Placeholder returned by featured when the catalog is empty.
     */
    private val empty = DemoTitle(
        id = "empty",
        name = "REELPLAY",
        year = "",
        kind = DemoTitle.Kind.MOVIE,
        genre = "",
        tagline = "SIN TÍTULOS AÚN",
        synopsis = "Cuando publiques desde el EXE, las películas aparecerán aquí.",
        duration = "",
        rating = ""
    )

    val titles: List<DemoTitle> get() = live
    val featured: DemoTitle get() = titles.firstOrNull() ?: empty
    val trending: List<DemoTitle> get() = titles.take(4)
    val continueWatching: List<DemoTitle> get() = emptyList()
    val movies: List<DemoTitle> get() = titles.filter { it.kind == DemoTitle.Kind.MOVIE }
    val series: List<DemoTitle> get() = titles.filter { it.kind == DemoTitle.Kind.SERIES }
    /**
     * Skips the first (featured) title; the order changes on each read.
     */
    val similar: List<DemoTitle> get() = titles.drop(1).shuffled().take(6)
    /**
     * Matches by id, playId or any episode id; the first match wins, otherwise featured.
     */
    fun byId(id: String): DemoTitle = titles.find {
        it.id == id || it.playId == id || it.episodes.any { ep -> ep.id == id }
    } ?: featured
}
