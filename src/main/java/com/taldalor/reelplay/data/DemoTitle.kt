package com.taldalor.reelplay.data

/** Título del catálogo (película o serie). */
data class DemoTitle(
    val id: String,
    val name: String,
    val year: String,
    val kind: Kind,
    val genre: String,
    val tagline: String,
    val synopsis: String,
    val duration: String,
    val rating: String,
    val continueLabel: String? = null,
    val posterUrl: String = "",
    val playId: String = "",
    val episodes: List<DemoEpisode> = emptyList(),
    val genres: List<String> = emptyList()
) {
    enum class Kind { MOVIE, SERIES }

    /**
     * Coincidencia de género multi-etiqueta: busca la categoría dentro de
     * todos los géneros (o del género único si no hay lista).
     * "Todas"/"All" siempre coincide.
     */
    fun matchesGenre(selected: String): Boolean {
        if (selected.equals("Todas", true) || selected.equals("All", true)) return true
        // Substring search over the joined tags: ["Drama", "Sci-Fi"] becomes "drama sci-fi", so
        // "fi" or "drama sci" also match.
        val tags = genres.ifEmpty { listOf(genre) }.joinToString(" ").lowercase()
        return tags.contains(selected.lowercase())
    }
}
